/*
 * Thin static wrappers over android.util.Log with two names per level. d and debug log at debug
 * level, info and log at info level, and error and e at error level.
 */
package com.obnovan.utils;

import android.util.Log;

/**
 * The app's log: every level goes to android.util.Log under the given tag.
 */
public class Logger {

    public static void d(String tag, String msg) {
        // String.valueOf turns a null message into the text null, so null is never passed on to
        // Log.
        Log.d(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void log(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
