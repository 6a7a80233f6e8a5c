package com.obnovan.mouse.capi.CallBack;

public interface RoomGameEventCallBack {
    /**
     * Reports the room game handle together with the id of the event to read.
     */
    void onRoomGameEvent(long handle, long eventId);
}
