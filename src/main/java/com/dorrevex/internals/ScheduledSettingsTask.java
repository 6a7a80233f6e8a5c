/*
 * Background task that sends a scheduled mute window through PushManager.scheduleMuteInternal and
 * reports through the settings callback, calling onSuccess when the call returns and onError with
 * the ArrownockException when it throws; a null callback is skipped.
 */
package com.dorrevex.internals;

import com.dorrevex.exception.ArrownockException;
import com.dorrevex.push.IAnPushSettingsCallback;

/**
 * Set scheduled mute.
 */
final class ScheduledSettingsTask implements Runnable {
    private PushManager client;
    private String appKey;
    private String anId;
    /**
     * Only start hour, start minute and end hour are kept, so the window has no end minute.
     */
    private int startHour, startMinute, endHour;
    private IAnPushSettingsCallback callback;
    
    ScheduledSettingsTask(PushManager client, String appKey, String anId, int startHour, int startMinute, int endHour, IAnPushSettingsCallback callback)  {
        this.client = client;
        this.appKey = appKey;
        this.anId = anId;
        this.startHour = startHour;
        this.startMinute = startMinute;
        this.endHour = endHour;
        this.callback = callback;
    }
    
    @Override
    public final void run() {
        try {
            PushManager.scheduleMuteInternal(client, appKey, anId, startHour, startMinute, endHour);
            if (callback != null) callback.onSuccess();
        } catch (ArrownockException ex) {
            if (callback != null) callback.onError(ex);
        }
    }
}
