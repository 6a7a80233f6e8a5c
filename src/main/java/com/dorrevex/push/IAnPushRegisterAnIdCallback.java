/*
 * Receives registerAnId's result on a pool thread: onSuccess with the anId, or onError.
 */
package com.dorrevex.push;

import com.dorrevex.exception.ArrownockException;

/**
 * Outcome of a device registration: the device's anId, or why it failed.
 */
public interface IAnPushRegisterAnIdCallback {
    void onSuccess(String anId);

    void onError(ArrownockException e);
}
