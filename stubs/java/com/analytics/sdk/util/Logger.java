// Stand-in for the analytics SDK (com.analytics.sdk): its log output, over android.util.Log.
package com.analytics.sdk.util;

import android.util.Log;

public final class Logger {

    private static final String TAG = "AppSdk";

    private Logger() {
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void logException(Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
