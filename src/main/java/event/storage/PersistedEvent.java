/*
 * Value object tying an event's storage id to its transport context and event, with equality and
 * hashing over all three fields.
 */
package event.storage;

import transport.Event;
import transport.TransportContext;

public final class PersistedEvent {
  // ID of the event in the persistence layer.
  public final long id;
  public final TransportContext transportContext;
  public final Event event;

  public PersistedEvent(long id, TransportContext transportContext, Event event) {
    this.id = id;
    this.transportContext = transportContext;
    this.event = event;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof PersistedEvent) {
      PersistedEvent that = (PersistedEvent) o;
      // All three fields must match. equals and hashCode call methods on transportContext and
      // event, so neither may be null.
      return id == that.id
          && transportContext.equals(that.transportContext)
          && event.equals(that.event);
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiply-xor hash with the constant 1000003. The long id is folded to an int by xoring its
    // high and low halves.
    int h = 1000003;
    h ^= (int) ((id >>> 32) ^ id);
    h *= 1000003;
    h ^= transportContext.hashCode();
    h *= 1000003;
    h ^= event.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return "PersistedEvent{id=" + id + ", transportContext=" + transportContext + ", event=" + event + "}";
  }
}
