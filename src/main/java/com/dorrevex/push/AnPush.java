/*
 * Keeps one process-wide instance bound to the application context, replacing it when getInstance
 * sees a different application context. The sender id is looked up fresh through the push settings
 * on every call.
 */
package com.dorrevex.push;

import android.content.Context;

import com.dorrevex.internals.PushManager;

/**
 * The app's push identity: one per application. Its monitor is also where a MiPush registration waits
 * for the registration id (MiPushReceiver notifies it).
 */
public final class AnPush {
    /** The GCM sender id: saved by registerAnId, or the manifest's meta-data of this name. */
    public static final String SENDER_ID = "com.dorrevex.push.SENDER_ID";

    private static AnPush instance;
    private final Context context;

    private AnPush(Context context) {
        this.context = context;
    }

    public static synchronized AnPush getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Compared by identity, so callers with the same application context get the same object;
        // MiPushReceiver and a registration waiting for MiPush meet on this object's monitor.
        if (instance == null || instance.context != app) {
            instance = new AnPush(app);
        }
        return instance;
    }

    public String getSenderId() {
        // A new PushManager reads the shared settings file, so the result follows any later save
        // of SENDER_ID.
        return new PushManager(context).getSetting(SENDER_ID);
    }
}
