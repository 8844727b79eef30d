/*
 * Wraps android.util.Log and prefixes every tag with "kpckit.". The error methods always log. Info
 * lines and stack traces appear only after setDebug(true).
 */
package renranex.cloud.kit.mqtt.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "kpckit.";
    private static boolean isDebug = false;

    public static void setDebug(boolean debug) {
        isDebug = debug;
    }

    public static void info(String tag, String msg) {
        if (isDebug) {
            Log.i(TAG + tag, msg);
        }
    }

    public static void error(String tag, String err) {
        Log.e(TAG + tag, err, null);
    }

    public static void error(String tag, Throwable throwable) {
        Log.e(TAG + tag, null, throwable);
    }

    /**
     * Logs only the message text. The throwable is printed to standard error, and only in debug
     * mode.
     */
    public static void error(String tag, String err, Throwable throwable) {
        if (err != null) {
            Log.e(TAG + tag, err);
        }
        if (isDebug && throwable != null) {
            throwable.printStackTrace();
        }
    }
}
