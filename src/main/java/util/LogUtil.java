package util;

import android.content.SharedPreferences;

import debug.DebugLog;

/** Small helpers shared by the screens: saving an int setting and logging values. */
public class LogUtil {

    public static void putInt(SharedPreferences prefs, String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    /** Appends value to the message built so far and logs the whole message. */
    public static void appendAndLog(int value, StringBuilder message) {
        message.append(value);
        DebugLog.log(message.toString());
    }

    public static void log(String label, String value) {
        DebugLog.log(label + value);
    }
}
