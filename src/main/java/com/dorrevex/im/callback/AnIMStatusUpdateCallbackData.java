/*
 * Pairs the connection state seen when the send failed with its exception; both are stored as
 * given, never change, and are not checked for null.
 */
package com.dorrevex.im.callback;

import com.dorrevex.exception.ArrownockException;
import com.dorrevex.internals.ConnectionState;

/**
 * A status update that could not be sent: the connection's state then and why.
 */
public class AnIMStatusUpdateCallbackData {
    private final ConnectionState status;
    private final ArrownockException exception;

    public AnIMStatusUpdateCallbackData(ConnectionState status, ArrownockException exception) {
        this.status = status;
        this.exception = exception;
    }

    public ConnectionState getStatus() {
        return status;
    }

    public ArrownockException getException() {
        return exception;
    }
}
