package com.obnovan.mouse.capi.CallBack;

public interface HallEventCallBack {
    /**
     * Passes the current money value and the amount it changed by.
     */
    void onHallEvent(long money, long changeMoney);
}
