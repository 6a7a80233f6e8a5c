/*
 * PushManager.run calls exactly one of these, on a pool thread, for each settings step.
 */
package com.dorrevex.push;

import com.dorrevex.exception.ArrownockException;

/**
 * Outcome of a push settings call (mute, scheduled mute, enable, disable, get settings).
 */
public interface IAnPushSettingsCallback {
    void onSuccess();

    void onError(ArrownockException e);
}
