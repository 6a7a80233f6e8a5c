/*
 * Success brings the page's messages and a page count; a failure brings an ArrownockException with
 * its numeric code.
 */
package com.dorrevex.im.callback;

import com.dorrevex.exception.ArrownockException;
import com.dorrevex.im.AnIMMessage;

import java.util.List;

/**
 * One page of a topic's history, oldest first.
 */
public interface IAnIMHistoryCallback {
    void onSuccess(List<AnIMMessage> messages, int totalPage);

    void onError(ArrownockException e);
}
