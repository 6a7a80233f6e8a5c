package com.obnovan.mouse.capi.CallBack;

public interface RoomEventCallBack {
     /**
      * Same money and change-amount pair as the hall callback, for rooms.
      */
     void onRoomEvent(long money, long changeMoney);
}
