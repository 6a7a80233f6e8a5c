/*
 * A settings change returns no data: success is bare, and a failure brings an ArrownockException.
 */
package com.dorrevex.im.callback;

import com.dorrevex.exception.ArrownockException;

/**
 * Answer of a push-notification settings change.
 */
public interface IAnIMPushNotificationSettingsCallback {
    void onSuccess();

    void onError(ArrownockException e);
}
