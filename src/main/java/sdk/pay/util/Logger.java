/*
 * Thin wrapper over android.util.Log with one fixed tag; each method maps to a level, log and
 * debug both write at debug, and String.valueOf lets a null message print as "null".
 */
package sdk.pay.util;

import android.util.Log;

public final class Logger {
    private static final String TAG = "PaySDK";

    private Logger() {
    }

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void warn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void verbose(String msg) {
        Log.v(TAG, String.valueOf(msg));
    }
}
