/*
 * Every method tests the enabled flag first and writes under one tag, so with logging off only the
 * flag test runs, and trace skips its stack walk too.
 */
package debug;

import android.util.Log;

/**
 * The app's debug log. Nothing is written while {@link #enabled} is false, which the app sets at
 * start.
 */
public class DebugLog {
    private static final String TAG = "EscPos";
    public static boolean enabled = false;

    /** Logs the calling method's class and name. */
    public static void trace() {
        if (enabled) {
            // Index 3 is taken as the method that called trace; the frames before it belong to the
            // stack walk and trace itself.
            StackTraceElement caller = Thread.currentThread().getStackTrace()[3];
            Log.d(TAG, caller.getClassName() + "." + caller.getMethodName());
        }
    }

    public static void log(String message) {
        if (enabled) Log.d(TAG, message);
    }

    /** Writes an empty line, separating one job from the next in the log. */
    public static void newLine() {
        if (enabled) Log.d(TAG, "");
    }

    public static void error(Throwable e) {
        // String.valueOf turns a null message into the text "null", so Log.e always gets a string.
        if (enabled) Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
