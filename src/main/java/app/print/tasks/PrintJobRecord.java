/*
 * Holds one print job's source object, count, index and label, each a final field set once by the
 * constructor.
 */
package app.print.tasks;

public final class PrintJobRecord {
    public final Object source;
    public final int count;
    public final int index;
    public final String label;

    public PrintJobRecord(Object source, int count, int index , String label) {
        this.source = source;
        this.count = count;
        this.index = index;
        this.label = label;
    }
}
