// Stand-in for ActiveAndroid (com.activeandroid): its logging helper, over android.util.Log.
package com.activeandroid.util;

public final class Log {

    private Log() {
    }

    public static int e(String tag, String msg) {
        return android.util.Log.e(tag, msg);
    }
}
