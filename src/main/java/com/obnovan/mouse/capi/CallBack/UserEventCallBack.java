package com.obnovan.mouse.capi.CallBack;

public interface UserEventCallBack {
    /**
     * Reports the user handle together with the id of the event to read.
     */
    void onUserEvent(long handle, long eventId);
}
