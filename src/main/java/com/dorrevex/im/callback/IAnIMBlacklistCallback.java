/*
 * A success carries no data; a failure brings an ArrownockException with its code.
 */
package com.dorrevex.im.callback;

import com.dorrevex.exception.ArrownockException;

/**
 * Answer of adding a client to a blacklist or removing it.
 */
public interface IAnIMBlacklistCallback {
    void onSuccess();

    void onError(ArrownockException e);
}
