// Stand-in for android-native-crash-handler (com.github.nativehandler): reports crashes of the media libraries.
package com.github.nativehandler;

import android.content.Context;
import android.util.Log;

/**
 * The library turns a native signal into a Java error report. There is no native code here, so a
 * crash reaches Java as an uncaught exception: it is logged with the app's package and handed on
 * to the handler that was there before.
 */
public class NativeCrashHandler {

    private static final String TAG = "NativeCrashHandler";

    public void registerForNativeCrash(Context ctx) {
        final String app = ctx.getPackageName();
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (previous instanceof Reporter) {
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(new Reporter() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Log.e(TAG, app + " crashed in thread " + t.getName(), e);
                if (previous != null) {
                    previous.uncaughtException(t, e);
                }
            }
        });
    }

    private interface Reporter extends Thread.UncaughtExceptionHandler {
    }
}
