package com.obnovan.mouse.capi.CallBack;

public interface UserEventCallBack {
    /**
     * Reports a user id together with that user's money value.
     */
    void onUserEvent(long userId, long userMoney);
}
