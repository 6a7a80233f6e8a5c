package com.dorrevex.internals;

import com.dorrevex.exception.ArrownockException;
import com.dorrevex.push.IAnPushCallback;

/**
 * Mute device or a specific device. 
 */
final class MuteTask implements Runnable {
    private PushManager client;
    private String provider;
    private String anId;
    private IAnPushCallback callback;
    
    /**
     * Only stores the arguments. The mute work runs later in run().
     */
    MuteTask(PushManager client, String provider, String anId, IAnPushCallback callback) {
        this.client = client;
        this.provider = provider;
        this.anId = anId;
        this.callback = callback;
    }
    
    @Override
    public final void run() {
        try {
            // Always passes true. The first argument of setMute marks failure, so false with a
            // null exception means success.
            PushManager.setMuteInternal(client, provider, anId, true);
            if (callback != null) {
                callback.setMute(false, null);
            }
        } catch (ArrownockException ex) {
            if (callback != null) callback.setMute(true, ex);
        }
    }
}
