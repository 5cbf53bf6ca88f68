/*
 * A static switch for printer logging: every method first checks enabled. While logging is off,
 * calls cost almost nothing and hexDump returns an empty string.
 */
package app.printer;

import android.util.Log;

/**
 * The printer's debug log. Nothing is written while {@link #enabled} is false, which
 * BluetoothPrinter.init sets.
 */
public class PrinterLog {
    private static final String TAG = "BtPrinter";
    public static boolean enabled = false;

    /** Logs the calling method's class and name. */
    public static void trace() {
        if (enabled) {
            // The caller is found at the fixed index 3, so calling trace through another helper
            // would log that helper instead.
            StackTraceElement caller = Thread.currentThread().getStackTrace()[3];
            Log.d(TAG, caller.getClassName() + "." + caller.getMethodName());
        }
    }

    public static void debug(String message) {
        if (enabled) Log.d(TAG, message);
    }

    public static void warn(String message, Throwable e) {
        if (enabled) Log.w(TAG, message, e);
    }

    public static void error(String message, Throwable e) {
        if (enabled) Log.e(TAG, message, e);
    }

    /** The bytes as hex pairs separated by spaces, e.g. "1B 40"; empty while logging is off. */
    public static String hexDump(byte[] data) {
        if (!enabled) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Each byte is split into high and low nibbles, and & 15 after the shift drops sign
            // bits, so -1 prints as ff.
            sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16)).append(' ');
        }
        // forDigit gives lowercase digits, hence toUpperCase; trim removes the trailing space.
        return sb.toString().toUpperCase().trim();
    }

    /** Nothing is kept between calls, so there is nothing to clear. */
    public static void clear() {
    }
}
