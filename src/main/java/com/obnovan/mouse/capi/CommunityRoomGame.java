/*
 * Native bindings for a room game handle: alloc hands it out, create attaches a user and a
 * RoomGameEventCallBack, and destroy and free take the same gameId.
 */
package com.obnovan.mouse.capi;

import com.obnovan.mouse.capi.CallBack.RoomGameEventCallBack;

public class CommunityRoomGame {
    private static CommunityRoomGame communityRoomGame;
    public static CommunityRoomGame getInstance() {
        if (communityRoomGame == null) {
            communityRoomGame = new CommunityRoomGame();
        }
        return communityRoomGame;
    }

    public native int alloc();

    public native int free(long gameId);

    /**
     * The handle comes first here, while CommunityEquip.create takes the user id first.
     */
    public native int create(long gameId, long userId, RoomGameEventCallBack roomGameEventCallBack);

    public native int destroy(long gameId);
}
