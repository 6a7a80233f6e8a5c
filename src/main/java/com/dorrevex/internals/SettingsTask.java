/*
 * Background task that mutes the device through PushManager.setMuteInternal and reports through
 * the settings callback, calling onSuccess on return or onError with the ArrownockException; a
 * null callback is skipped.
 */
package com.dorrevex.internals;

import com.dorrevex.exception.ArrownockException;
import com.dorrevex.push.IAnPushSettingsCallback;

/**
 * Mute device or a specific device. 
 */
final class SettingsTask implements Runnable {
    private PushManager client;
    private String appKey;
    private String anId;
    private IAnPushSettingsCallback callback;
    
    SettingsTask(PushManager client, String appKey, String anId, IAnPushSettingsCallback callback) {
        this.client = client;
        this.appKey = appKey;
        this.anId = anId;
        this.callback = callback;
    }
    
    @Override
    public final void run() {
        try {
            // Same call as MuteTask with the literal true; only the callback type differs.
            PushManager.setMuteInternal(client, appKey, anId, true);
            if (callback != null) callback.onSuccess();
        } catch (ArrownockException ex) {
            if (callback != null) callback.onError(ex);
        }
    }
}
