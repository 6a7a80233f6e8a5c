package com.obnovan.mouse.capi;

import com.obnovan.mouse.capi.CallBack.HallEventCallBack;

/**
 * open registers the callback on a handle from alloc. close and free take that same hellId.
 */
public class CommunityHall {
    private static CommunityHall communityHall;

    public static CommunityHall getInstance() {
        if (communityHall == null) {
            communityHall = new CommunityHall();
        }
        return communityHall;
    }

    public native int alloc();

    public native int free(long hellId);

    public native int open(long hellId, long userId, HallEventCallBack hallEventCallBack);

    public native int close(long hellId);

    public native int requestCategory(long hellId, int type);

    public native int requestCategoryRoom(long hellId, int categoryId);

    public native int requestRoomByID(long hellId, int id);

    public native int requestRoomByName(long hellId, String name);
}
