/*
 * Upserts the next-request time of one transport context in the transport_contexts table. It first
 * updates the rows that match the context's backend name and integer priority, and inserts a new
 * row when none matched.
 */
package event.storage;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import encoding.PriorityMapping;
import priority.Priority;
import transport.TransportContext;

public final class NextRequestUpdate implements StoreFunction {
  public final long nextRequestMs;
  public final TransportContext transportContext;

  public NextRequestUpdate(long nextRequestMs, TransportContext transportContext) {
    this.nextRequestMs = nextRequestMs;
    this.transportContext = transportContext;
  }

  @Override
  public Object apply(Object object) {
    SQLiteDatabase db = (SQLiteDatabase) object;
    ContentValues values = new ContentValues();
    values.put("next_request_ms", nextRequestMs);
    String backendName = transportContext.backendName;
    Priority priority = transportContext.priority;
    // The priority is matched through its PriorityMapping integer, as a string argument, so the
    // insert below must store the same mapping.
    int updates =
        db.update(
            "transport_contexts",
            values,
            "backend_name = ? and priority = ?",
            new String[] {backendName, String.valueOf(PriorityMapping.toInt(priority))});

    // No row matched. The insert reuses values, which already holds next_request_ms, and adds the
    // key columns so later updates match this row.
    if (updates < 1) {
      values.put("backend_name", transportContext.backendName);
      values.put("priority", PriorityMapping.toInt(priority));
      db.insert("transport_contexts", null, values);
    }

    // Always returns null; the effect is the database write.
    return null;
  }
}
