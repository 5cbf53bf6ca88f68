package app.connection;

import android.graphics.Bitmap;

/**
 * Stand-in for the interface of the SUNMI built-in printer service (a service of the device, not
 * served by any reachable registry). Only the calls sunmi.BluetoothHelper makes.
 */
public interface PrinterConnection {
    void printBitmap(Bitmap bitmap);

    void lineWrap(int lines);

    void openDrawer();

    void cutPaper();
}
