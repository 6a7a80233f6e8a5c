/*
 * Background task that applies a mute through PushManager and reports through the legacy callback:
 * setMute(false, null) on success, setMute(true, ex) on an ArrownockException, skipped when the
 * callback is null.
 */
package com.dorrevex.internals;

import com.dorrevex.exception.ArrownockException;
import com.dorrevex.push.IAnPushCallback;

/**
 * Mute device or a specific device. 
 */
final class MuteTask implements Runnable {
    private PushManager client;
    private String appKey;
    private String anId;
    private IAnPushCallback callback;
    
    MuteTask(PushManager client, String appKey, String anId, IAnPushCallback callback) {
        this.client = client;
        this.appKey = appKey;
        this.anId = anId;
        this.callback = callback;
    }
    
    @Override
    public final void run() {
        try {
            // The flag passed is the literal true, so this task only ever mutes.
            PushManager.setMuteInternal(client, appKey, anId, true);
            if (callback != null) {
                callback.setMute(false, null);
            }
        } catch (ArrownockException ex) {
            if (callback != null) callback.setMute(true, ex);
        }
    }
}
