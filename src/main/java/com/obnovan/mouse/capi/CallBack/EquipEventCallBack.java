package com.obnovan.mouse.capi.CallBack;

public interface EquipEventCallBack {
    /**
     * Receives the equip handle and the id of the event to read with Community.getEvent.
     */
    void onEquipEvent(long handle, long eventId);
}
