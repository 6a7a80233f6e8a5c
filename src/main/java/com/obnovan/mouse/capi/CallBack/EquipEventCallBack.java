package com.obnovan.mouse.capi.CallBack;

public interface EquipEventCallBack {
    /**
     * Receives the acting user's id and the target user's id.
     */
    void onEquipEvent(long userId, long toUserId);
}
