/*
 * Records MiPush's registration outcome in the shared push settings, then wakes every thread
 * waiting on the AnPush instance's monitor. The woken side reads the outcome back through
 * getMiPushRegId, where a stored error takes precedence over the id.
 */
package com.dorrevex.push;

import android.content.Context;

import com.dorrevex.internals.PushManager;
import com.xiaomi.mipush.sdk.ErrorCode;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

/**
 * Takes MiPush's register result: keeps the registration id (MIPUSH_REGID) or the failure
 * (MIPUSH_ERROR), then wakes the registration waiting on the AnPush instance.
 */
public class MiPushReceiver extends PushMessageReceiver {

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        PushManager push = new PushManager(context);
        // A reported success with no command arguments has no id to keep, so it is stored as an
        // error in the form "code reason".
        if (message.getResultCode() == ErrorCode.SUCCESS && !message.getCommandArguments().isEmpty()) {
            push.saveSetting("MIPUSH_REGID", message.getCommandArguments().get(0));
        } else {
            push.saveSetting("MIPUSH_ERROR", message.getResultCode() + " " + message.getReason());
        }
        AnPush anPush = AnPush.getInstance(context);
        // notifyAll requires holding the monitor. It runs after saving, so a woken waiter already
        // finds the new setting in memory.
        synchronized (anPush) {
            anPush.notifyAll();
        }
    }
}
