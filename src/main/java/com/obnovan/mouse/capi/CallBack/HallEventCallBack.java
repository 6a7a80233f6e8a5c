package com.obnovan.mouse.capi.CallBack;

public interface HallEventCallBack {
    /**
     * Passes the hall handle and the id of the event to read with Community.getEvent.
     */
    void onHallEvent(long handle, long eventId);
}
