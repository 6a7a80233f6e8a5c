/*
 * Registers the device with the push backend for one of three providers and hands the returned
 * anId to the callback. For "android-gcm" it gets or refreshes a GCM registration id, for
 * "android-arrownock" it looks up a device token, and for "android-mipush" it blocks until a
 * MiPush id arrives. Each path then picks the anId to send, calls requestAnId and stores the
 * result under "ANID". Backend errors reach onError, while a provider string matching none of the
 * three does nothing and calls no callback.
 */
package com.dorrevex.internals;

import android.util.Log;

import com.dorrevex.exception.ArrownockException;
import com.dorrevex.push.AnPush;
import com.dorrevex.push.IAnPushRegistrationCallback;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.IOException;

/**
 * Perform registration work.
 */
final class RegistrationTask implements Runnable {
    private PushManager client;
    private String provider;
    private IAnPushRegistrationCallback callback;
    /**
     * Caller-supplied anId; when null, a stored or token-based id is used instead.
     */
    private String anId;
    private String appKey;
    private String deviceName;
    private boolean autoStart;
    
    RegistrationTask(PushManager client, String provider, IAnPushRegistrationCallback callback, String anId, String appKey, String deviceName, boolean autoStart) {
        this.client = client;
        this.provider = provider;
        this.callback = callback;
        this.anId = anId;
        this.appKey = appKey;
        this.deviceName = deviceName;
        this.autoStart = autoStart;
    }

    @Override
    public final void run() {
        try {
            // The provider must be non-null; matching is exact and case-sensitive.
            if (provider.equals("android-gcm")) {
                if (PushManager.isPlayServicesAvailable(client)) {
                    String registrationId = client.getDeviceToken(client.context);
                    // An empty stored token means no registration yet, so any old one is dropped,
                    // a new one is made with the current sender id, and it is saved.
                    if (registrationId.isEmpty()) {
                        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(client.context);

                        try {
                            gcm.unregister();
                            registrationId = gcm.register(AnPush.getInstance(client.context).getSenderId());
                            Log.d("GCM", "Got registration id: " + registrationId);
                            PushManager.saveGcmRegistrationId(client, client.context, registrationId);
                        } catch (IOException ex) {
                            if (callback != null) {
                                callback.onError(new ArrownockException(ex.getMessage(), 2003));
                            }
                            return;
                        }
                    } else {
                        // Check if register sender id mismatch.
                        String registeredSenderId = client.getSetting("GCM_SENDER_ID");
                        // A token registered under a different sender id is replaced, so the token
                        // sent on matches the configured sender.
                        if (!registeredSenderId.equals(AnPush.getInstance(client.context).getSenderId())) {
                            try {
                                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(client.context);

                                gcm.unregister();
                                registrationId = gcm.register(AnPush.getInstance(client.context).getSenderId());
                                Log.d("GCM", "Sender ID mismatched. Got new registration id: " + registrationId);
                                PushManager.saveGcmRegistrationId(client, client.context, registrationId);
                            } catch (IOException ex) {
                                if (callback != null) {
                                    callback.onError(new ArrownockException(ex.getMessage(), 2003));
                                }
                                return;
                            }
                        }
                    }
                    
                    // Reuse the stored ANID unless one was given.
                    String firstAnId = client.getSettingOrDefault("ANID", null);
                    
                    // The explicit anId wins, then the stored "ANID", then the device token saved
                    // for this appKey. If all three are missing, firstAnId ends up null and
                    // requestAnId receives null.
                    if (anId == null) {
                        if (firstAnId == null) {
                            firstAnId = client.getDeviceTokenFor(client.context, appKey);
                            if (firstAnId == null) {
                                firstAnId = anId;
                            }
                        }
                    } else {
                        firstAnId = anId;
                    }
                    // The anId is saved before the callback fires, so a later registration reuses
                    // it through the stored "ANID".
                    String arrownockId = client.requestAnId(appKey, registrationId, deviceName, autoStart, provider, firstAnId);
                    client.saveSetting("ANID", arrownockId);
                    if (callback != null) {
                        callback.onSuccess(arrownockId);
                    }
                } else {
                    // Without Play Services nothing is registered and error 2003 is reported.
                    if (callback != null) {
                        callback.onError(new ArrownockException("No valid Google Play Services APK found.", 2003));
                    }
                }
            } else if (provider.equals("android-arrownock")) {
                String deviceToken = client.lookupDeviceToken(appKey, anId);

                // A missing or blank token is only logged, and the callback is not called at all.
                if (deviceToken == null || "".equals(deviceToken.trim())) {
                    Logger.getInstance().error(PushManager.TAG, "Device token is null.");
                } else {
                    // Reuse the stored ANID unless one was given.
                    String firstAnId = client.getSettingOrDefault("ANID", null);
                    
                    if (anId == null) {
                        if (firstAnId == null) {
                            firstAnId = client.getDeviceTokenFor(client.context, appKey);
                            if (firstAnId == null) {
                                firstAnId = anId;
                            }
                        }
                    } else {
                        firstAnId = anId;
                    }

                    String arrownockId = client.requestAnId(appKey, deviceToken, deviceName, autoStart, provider, firstAnId);
                    // This sentinel means the token is stale, so the stored "deviceToken" is
                    // cleared and registration starts again with the chosen anId; the callback
                    // goes to that new registration instead of being called here.
                    if ("RELOAD_DEVICE_TOKEN".equals(arrownockId)) {
                        Logger.getInstance().info(PushManager.TAG, "Device token is deprecated, apply for a new one.");
                        client.clearSetting("deviceToken");
                        client.registerDeviceCallback(appKey, deviceName, callback, autoStart, provider, firstAnId);
                    } else {
                        client.saveSetting("ANID", arrownockId);
                        if (callback != null) {
                            callback.onSuccess(arrownockId);
                        }
                    }
                }
            } else if (provider.equals("android-mipush")) {
                String mipushRegId = client.getMiPushRegId();
                // Holding the AnPush monitor is what wait() needs; whatever stores the MiPush id
                // has to notify on that same instance to wake this thread.
                synchronized (AnPush.getInstance(client.context)) {
                    if ("".equals(mipushRegId)) {
                        MiPushClient.registerPush(client.context, client.getSetting("com.dorrevex.push.MIPUSH_APPID"), client.getSetting("com.dorrevex.push.MIPUSH_APPKEY"));
                        // Wait until the MiPush registration id has been delivered.
                        while (mipushRegId.equals("")) {
                            try {
                                AnPush.getInstance(client.context).wait();
                            } catch (InterruptedException ex) {
                            }
                            mipushRegId = client.getMiPushRegId();
                        }
                    }
                    // Reuse the stored ANID unless one was given.
                    String firstAnId = client.getSettingOrDefault("ANID", null);
                    
                    if (anId == null) {
                        if (firstAnId == null) {
                            firstAnId = client.getDeviceTokenFor(client.context, appKey);
                            if (firstAnId == null) {
                                firstAnId = anId;
                            }
                        }
                    } else {
                        firstAnId = anId;
                    }

                    // This request still runs inside the AnPush monitor, so other code locking
                    // that instance waits until it returns.
                    String arrownockId = client.requestAnId(appKey, mipushRegId, deviceName, autoStart, provider, firstAnId);
                    client.saveSetting("ANID", arrownockId);
                    if (callback != null) {
                        callback.onSuccess(arrownockId);
                    }
                }
            }
        } catch (ArrownockException ex) {
            if (callback != null) {
                callback.onError(ex);
            }
        }
    }
}
