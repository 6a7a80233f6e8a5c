/*
 * Success brings the blacklisted client ids as strings; a failure brings an ArrownockException.
 */
package com.dorrevex.im.callback;

import com.dorrevex.exception.ArrownockException;

import java.util.List;

/**
 * The client ids on a blacklist, in the order they were added.
 */
public interface IAnIMListBlacklistsCallback {
    void onSuccess(List<String> clientIds);

    void onError(ArrownockException e);
}
