/*
 * Logging switch: each level reaches android.util.Log only after setEnabled(true), and
 * String.valueOf turns a null message into "null".
 */
package codec;

import android.util.Log;

/**
 * Writes through android.util.Log while enabled; silent otherwise.
 */
public class Logger {

    private static boolean enabled = false;

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void log(String tag, String msg) {
        if (enabled) Log.i(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        if (enabled) Log.d(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void error(String tag, String msg) {
        if (enabled) Log.e(tag, String.valueOf(msg));
    }

    public static void error(String tag, Throwable t) {
        // The throwable's text becomes the message, and its stack trace is logged alongside.
        if (enabled) Log.e(tag, String.valueOf(t), t);
    }
}
