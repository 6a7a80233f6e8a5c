/*
 * Declares native hall calls on a handle from alloc: after open, the request methods look up
 * categories by type and rooms by category, by id or by name.
 */
package com.obnovan.mouse.capi;

import com.obnovan.mouse.capi.CallBack.HallEventCallBack;

/**
 * open registers the callback on a handle from alloc. close and free take that same hallId.
 */
public class CommunityHall {
    private static CommunityHall communityHall;

    public static CommunityHall getInstance() {
        if (communityHall == null) {
            communityHall = new CommunityHall();
        }
        return communityHall;
    }

    /**
     * alloc returns an int, but the other methods take a long hallId, so the value is widened when
     * passed in.
     */
    public native int alloc();

    public native int free(long hallId);

    public native int open(long hallId, long userId, HallEventCallBack hallEventCallBack);

    public native int close(long hallId);

    public native int requestCategory(long hallId, int type);

    public native int requestCategoryRoom(long hallId, int categoryId);

    public native int requestRoomByID(long hallId, int id);

    public native int requestRoomByName(long hallId, String name);
}
