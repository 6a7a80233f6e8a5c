// Stand-in for the Xiaomi MiPush client SDK (com.xiaomi.mipush.sdk): the receiver an app subclasses and declares for com.xiaomi.mipush.RECEIVE_MESSAGE.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Register results reach the subclass off the main thread, as MiPush documents. */
public abstract class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(final Context context, Intent intent) {
        if (!MiPushClient.COMMAND_REGISTER.equals(intent.getStringExtra(MiPushCommandMessage.KEY_COMMAND))) {
            return;
        }
        final MiPushCommandMessage message = new MiPushCommandMessage(intent);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                onReceiveRegisterResult(context, message);
            }
        }, "mipush-receiver");
        t.setDaemon(true);
        t.start();
    }

    public abstract void onReceiveRegisterResult(Context context, MiPushCommandMessage message);
}
