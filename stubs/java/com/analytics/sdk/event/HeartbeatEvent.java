// Stand-in for the analytics SDK (com.analytics.sdk): the periodic "app is running" record.
package com.analytics.sdk.event;

import android.content.Context;

public class HeartbeatEvent extends LogEvent {

    public HeartbeatEvent(Context context) {
        super("heartbeat");
        put("package", context.getPackageName());
    }
}
