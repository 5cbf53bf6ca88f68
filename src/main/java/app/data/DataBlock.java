/*
 * Abstract holder for labelled short and byte arrays with a scale factor, all set once by the
 * constructor.
 */
package app.data;

public abstract class DataBlock {
    public final short[] shortData;
    public final byte[] byteData;
    public final float scale;
    public final String label;

    public DataBlock(short[] shortData, byte[] byteData, float scale, String label) {
        // Cloning means later edits to the caller's arrays don't reach this block; a null array
        // throws NullPointerException here.
        this.shortData = shortData.clone();
        this.byteData = byteData.clone();
        this.scale = scale;
        this.label = label;
    }
}
