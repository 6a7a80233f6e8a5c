/*
 * Background task that sends a scheduled mute window through PushManager.scheduleMuteInternal and
 * reports through the legacy callback: setScheduledMute(false, null) on success,
 * setScheduledMute(true, ex) on an ArrownockException, skipped for a null callback.
 */
package com.dorrevex.internals;

import com.dorrevex.exception.ArrownockException;
import com.dorrevex.push.IAnPushCallback;

/**
 * Set scheduled mute.
 */
final class ScheduledMuteTask implements Runnable {
    private PushManager client;
    private String appKey;
    private String anId;
    /**
     * The window is carried as start hour, start minute and end hour only; no end minute is stored
     * or passed.
     */
    private int startHour, startMinute, endHour;
    private IAnPushCallback callback;
    
    ScheduledMuteTask(PushManager client, String appKey, String anId, int startHour, int startMinute, int endHour, IAnPushCallback callback)  {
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
            if (callback != null) callback.setScheduledMute(false, null);
        } catch (ArrownockException ex) {
            if (callback != null) callback.setScheduledMute(true, ex);
        }
    }
}
