/*
 * The older callback the deprecated PushManager calls adapt to, with one method each for
 * registration, status, mute and scheduled mute.
 */
package com.dorrevex.push;

import com.dorrevex.exception.ArrownockException;

/**
 * The older all-in-one push callback (the deprecated AnPushApi calls). Each method gets a
 * failure flag, or the state asked for, and the exception when it failed.
 */
public interface IAnPushCallback {
    /**
     * On success isError is false and anId is set; on failure anId is null and e holds the cause.
     */
    void register(boolean isError, String anId, ArrownockException e);

    /** Enable, disable and subscribe: whether the device now receives push. */
    void statusChanged(boolean isEnabled, ArrownockException e);

    void setMute(boolean isError, ArrownockException e);

    void setScheduledMute(boolean isError, ArrownockException e);
}
