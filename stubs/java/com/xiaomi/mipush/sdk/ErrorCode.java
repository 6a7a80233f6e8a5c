// Stand-in for the Xiaomi MiPush client SDK (com.xiaomi.mipush.sdk): command result codes.
package com.xiaomi.mipush.sdk;

public final class ErrorCode {
    public static final long SUCCESS = 0L;
    public static final long ERROR_SERVICE_UNAVAILABLE = 70000001L;
    public static final long ERROR_INVALID_PAYLOAD = 70000002L;

    private ErrorCode() {
    }
}
