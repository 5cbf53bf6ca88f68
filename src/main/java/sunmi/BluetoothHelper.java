package sunmi;

import android.content.Context;
import android.graphics.Bitmap;

import app.connection.BluetoothConnection;
import app.connection.PrinterConnection;

/**
 * The SUNMI built-in printer (device type 1). initialize keeps the Context and binds to the
 * device's printer service; where there is none, connection stays null. init binds again for each
 * screen. A job opens the drawer when a drawer pulse is set and cuts when a cut is set.
 */
public final class BluetoothHelper {
    public static final BluetoothHelper instance = new BluetoothHelper();
    public PrinterConnection connection;
    private Context context;

    public void initialize(Context context) {
        this.context = context;
        init();
    }

    public void init() {
        connection = BluetoothConnection.bind(context);
    }

    public void startJob() {
        connection.openDrawer();
    }

    public void printBitmap(Bitmap bitmap) {
        connection.printBitmap(bitmap);
    }

    public void feedLines(int lines) {
        connection.lineWrap(lines);
    }

    public void endJob() {
        connection.cutPaper();
    }
}
