package app.connection;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SUNMI built-in printer service (a device). It exists only where the manufacturer
 * is SUNMI, and keeps what it receives in order, so a test can read it: each Bitmap printed,
 * "feed N", "drawer" and "cut".
 */
public final class BluetoothConnection implements PrinterConnection {
    public static final BluetoothConnection device = new BluetoothConnection();
    public final List<Object> received = new ArrayList<>();

    public static BluetoothConnection bind(Context context) {
        return Build.MANUFACTURER.contains("SUNMI") ? device : null;
    }

    /** The real service resets the printer here; the stand-in has nothing to reset. */
    public void disconnect() throws RemoteException {
    }

    @Override
    public void printBitmap(Bitmap bitmap) {
        received.add(bitmap);
    }

    @Override
    public void lineWrap(int lines) {
        received.add("feed " + lines);
    }

    @Override
    public void openDrawer() {
        received.add("drawer");
    }

    @Override
    public void cutPaper() {
        received.add("cut");
    }
}
