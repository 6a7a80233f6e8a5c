// Stand-in for the Xiaomi MiPush client SDK (com.xiaomi.mipush.sdk): registration as on a device that cannot reach the MiPush service.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * registerPush runs in the background and answers, as MiPush does, with a "register" command
 * result broadcast to the app's PushMessageReceiver. This host has no MiPush service to reach, so
 * the result is ERROR_SERVICE_UNAVAILABLE; missing app id or key give ERROR_INVALID_PAYLOAD.
 */
public final class MiPushClient {
    public static final String COMMAND_REGISTER = "register";
    /** The broadcast a PushMessageReceiver listens to. */
    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";

    private MiPushClient() {
    }

    public static void registerPush(final Context context, final String appId, final String appKey) {
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean valid = appId != null && !appId.isEmpty() && appKey != null && !appKey.isEmpty();
                app.sendBroadcast(new Intent(ACTION_RECEIVE_MESSAGE).setPackage(app.getPackageName())
                        .putExtra(MiPushCommandMessage.KEY_COMMAND, COMMAND_REGISTER)
                        .putExtra(MiPushCommandMessage.KEY_RESULT_CODE, valid ? ErrorCode.ERROR_SERVICE_UNAVAILABLE : ErrorCode.ERROR_INVALID_PAYLOAD)
                        .putExtra(MiPushCommandMessage.KEY_REASON, valid ? "MiPush service unavailable" : "appId or appKey missing")
                        .putStringArrayListExtra(MiPushCommandMessage.KEY_ARGUMENTS, new ArrayList<String>()));
            }
        }, "mipush-register");
        t.setDaemon(true);
        t.start();
    }
}
