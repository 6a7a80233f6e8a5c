/*
 * A failure brings an ArrownockException whose getErrorCode holds the SDK's numeric code.
 */
package com.dorrevex.im.callback;

import com.dorrevex.exception.ArrownockException;

/**
 * Answer of a topic call (create, join): the topic id and the two longs the call reports.
 */
public interface IAnIMTopicCallback {
    void onSuccess(String topicId, long createdAt, long updatedAt);

    void onError(ArrownockException e);
}
