// Stand-in for the native methods of com.obnovan.mouse.capi.CommunityRoomGame (library "community"): the game handle that receives a room's game events.
package com.obnovan.host.engine;

import com.obnovan.host.engine.EngineWorld.Handle;
import com.obnovan.mouse.capi.CallBack.RoomGameEventCallBack;
import com.obnovan.mouse.capi.CommunityRoomGame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static com.obnovan.host.engine.EngineWorld.GAME;
import static com.obnovan.host.engine.EngineWorld.LOCK;
import static com.obnovan.host.engine.EngineWorld.handle;

/**
 * create binds a game handle to a user handle; the game events (1000-1006 of the avoid-number
 * game) of the room that user is in then go to its callback.
 */
@Implements(CommunityRoomGame.class)
public class ShadowCommunityRoomGame {

    @Implementation
    protected int alloc() {
        synchronized (LOCK) {
            return (int) EngineWorld.alloc(GAME);
        }
    }

    @Implementation
    protected int free(long gameId) {
        synchronized (LOCK) {
            return EngineWorld.handles.remove(gameId) != null ? 0 : -1;
        }
    }

    @Implementation
    protected int create(long gameId, long userId, RoomGameEventCallBack roomGameEventCallBack) {
        synchronized (LOCK) {
            Handle h = handle(gameId, GAME);
            if (h == null) {
                return -1;
            }
            h.owner = userId;
            h.callback = roomGameEventCallBack;
            h.open = true;
            return 0;
        }
    }

    @Implementation
    protected int destroy(long gameId) {
        synchronized (LOCK) {
            Handle h = handle(gameId, GAME);
            if (h == null || !h.open) {
                return -1;
            }
            h.open = false;
            h.callback = null;
            return 0;
        }
    }
}
