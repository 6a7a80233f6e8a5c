/*
 * Keeps one eagerly created instance that forwards error and info messages straight to the Android
 * log under the tag each call passes, holding no other state.
 */
package com.dorrevex.internals;

import android.util.Log;

/**
 * The SDK's own log (push and IM internals): one shared instance writing to the Android log under
 * the caller's tag. Not the PushLogger contract, which the push connection's file logs implement.
 */
public final class Logger {
    private static final Logger INSTANCE = new Logger();

    private Logger() {
    }

    public static Logger getInstance() {
        return INSTANCE;
    }

    public void error(String tag, String message) {
        Log.e(tag, message);
    }

    public void info(String tag, String message) {
        Log.i(tag, message);
    }
}
