/*
 * Holds shared static encoder instances, created once when the class loads, with fixed constructor
 * arguments.
 */
package event.storage;

import clock.TimeEncoder;
import job.JobEncoder;
import payload.PayloadEncoder;

public abstract class SchedulingConstants {
  public static final PayloadEncoder payloadEncoder = new PayloadEncoder(2);
  public static final JobEncoder jobEncoder = new JobEncoder(2);
  public static final TimeEncoder timeEncoder = new TimeEncoder(3);
}
