// Stand-in for the analytics SDK (com.analytics.sdk): holds the application context for its tasks.
package com.analytics.sdk;

import android.content.Context;

public final class AppSdk {

    private static final AppSdk INSTANCE = new AppSdk();

    private volatile Context context;

    private AppSdk() {
    }

    public static AppSdk getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Null until init is called. */
    public Context getContext() {
        return context;
    }
}
