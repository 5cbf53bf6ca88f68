/*
 * Moves the cursor to its first row, reads the long in column 0 and pairs it with the stored
 * next-request time in a new RequestTiming.
 */
package event.storage;

import android.database.Cursor;

import timing.RequestTiming;

public final class EventIdReader implements StoreFunction {
  public final long nextRequestMs;

  public EventIdReader(long nextRequestMs) {
    this.nextRequestMs = nextRequestMs;
  }

  @Override
  public Object apply(Object object) {
    Cursor cursor = (Cursor) object;
    cursor.moveToNext();
    long id = cursor.getLong(0);
    return new RequestTiming(id, nextRequestMs);
  }
}
