/*
 * Carries a numeric code beside the message and an optional cause. The code is fixed at
 * construction and read back with getErrorCode; the desk wraps JSON parse errors in it.
 */
package com.dorrevex.exception;

/**
 * The SDK's checked error: a message and the SDK's numeric code (e.g. 2116 server error, 3101 no
 * server info, -1 unknown).
 */
public class ArrownockException extends Exception {

    private final int errorCode;

    public ArrownockException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public ArrownockException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
