package com.obnovan.mouse.capi.CallBack;

public interface RoomGameEventCallBack {
    /**
     * Reports a room id together with that room's money value.
     */
    void onRoomGameEvent(long roomID, long roomMoney);
}
