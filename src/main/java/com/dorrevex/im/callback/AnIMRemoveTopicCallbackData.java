/*
 * Check isError rather than testing the exception for null: the flag is stored separately, and the
 * constructor does not make the two agree.
 */
package com.dorrevex.im.callback;

import com.dorrevex.exception.ArrownockException;

/**
 * Outcome of removing a topic: the topic id, or the error (topic id null then).
 */
public class AnIMRemoveTopicCallbackData {
    private final boolean error;
    private final ArrownockException exception;
    private final String topicId;

    public AnIMRemoveTopicCallbackData(boolean isError, ArrownockException exception, String topicId) {
        this.error = isError;
        this.exception = exception;
        this.topicId = topicId;
    }

    public boolean isError() {
        return error;
    }

    public ArrownockException getException() {
        return exception;
    }

    public String getTopicId() {
        return topicId;
    }
}
