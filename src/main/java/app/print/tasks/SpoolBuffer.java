/*
 * A plain holder with no methods, so each reader and writer must take lock itself.
 */
package app.print.tasks;

/** Ring buffer of the bytes read from the printer; data and count are guarded by lock. */
public final class SpoolBuffer {
    public Object lock;
    public byte[] data;
    public int count;
}
