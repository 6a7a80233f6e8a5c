package com.obnovan.mouse.capi.CallBack;

public interface RoomEventCallBack {
     /**
      * Same handle and event id pair as the hall callback, for rooms.
      */
     void onRoomEvent(long handle, long eventId);
}
