// Stand-in for the native methods of com.obnovan.mouse.capi.CommunityHall (library "community"): the hall's categories, their rooms and room search.
package com.obnovan.host.engine;

import com.google.gson.JsonArray;
import com.obnovan.host.engine.EngineWorld.Handle;
import com.obnovan.host.engine.EngineWorld.Room;
import com.obnovan.mouse.capi.CallBack.HallEventCallBack;
import com.obnovan.mouse.capi.CommunityHall;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.obnovan.host.engine.EngineWorld.HALL;
import static com.obnovan.host.engine.EngineWorld.LOCK;
import static com.obnovan.host.engine.EngineWorld.emit;
import static com.obnovan.host.engine.EngineWorld.handle;
import static com.obnovan.host.engine.EngineWorld.json;
import static com.obnovan.host.engine.EngineWorld.obj;

/**
 * Status: 0 accepted, -1 unknown or not opened hall, -2 bad argument. Answers: event 100
 * {category:{child:[{id,name,image}]}}, event 101 {category,rooms:[{id,room,name,image,hot,topic}]}.
 * Category 1 (热门) holds the 5 hottest rooms of all; a search answers with category 0.
 */
@Implements(CommunityHall.class)
public class ShadowCommunityHall {

    static final int HOT = 1;

    @Implementation
    protected int alloc() {
        synchronized (LOCK) {
            return (int) EngineWorld.alloc(HALL);
        }
    }

    @Implementation
    protected int free(long hallId) {
        synchronized (LOCK) {
            return EngineWorld.handles.remove(hallId) != null ? 0 : -1;
        }
    }

    @Implementation
    protected int open(long hallId, long userId, HallEventCallBack hallEventCallBack) {
        synchronized (LOCK) {
            Handle h = handle(hallId, HALL);
            if (h == null) {
                return -1;
            }
            h.owner = userId;
            h.callback = hallEventCallBack;
            h.open = true;
            return 0;
        }
    }

    @Implementation
    protected int close(long hallId) {
        synchronized (LOCK) {
            Handle h = handle(hallId, HALL);
            if (h == null || !h.open) {
                return -1;
            }
            h.open = false;
            h.callback = null;
            return 0;
        }
    }

    @Implementation
    protected int requestCategory(long hallId, int type) {
        synchronized (LOCK) {
            Handle h = opened(hallId);
            if (h == null) {
                return -1;
            }
            JsonArray child = new JsonArray();
            for (Map.Entry<Integer, String[]> c : EngineWorld.categories.entrySet()) {
                child.add(obj("id", c.getKey(), "name", c.getValue()[0], "image", c.getValue()[1]));
            }
            emit(hallId, 100, json(obj("category", obj("child", child))));
            return 0;
        }
    }

    @Implementation
    protected int requestCategoryRoom(long hallId, int categoryId) {
        synchronized (LOCK) {
            if (opened(hallId) == null) {
                return -1;
            }
            if (!EngineWorld.categories.containsKey(categoryId)) {
                return -2;
            }
            List<Room> list = new ArrayList<>();
            if (categoryId == HOT) {
                list.addAll(EngineWorld.rooms.values());
                list.sort((a, b) -> b.hot() - a.hot());
                list = list.subList(0, Math.min(5, list.size()));
            } else {
                for (Room r : EngineWorld.rooms.values()) {
                    if (r.category == categoryId) {
                        list.add(r);
                    }
                }
            }
            answer(hallId, categoryId, list);
            return 0;
        }
    }

    @Implementation
    protected int requestRoomByID(long hallId, int id) {
        synchronized (LOCK) {
            if (opened(hallId) == null) {
                return -1;
            }
            List<Room> list = new ArrayList<>();
            Room r = EngineWorld.rooms.get(id);
            if (r != null) {
                list.add(r);
            }
            answer(hallId, 0, list);
            return 0;
        }
    }

    /** Rooms whose name contains name (case-insensitive). */
    @Implementation
    protected int requestRoomByName(long hallId, String name) {
        synchronized (LOCK) {
            if (opened(hallId) == null) {
                return -1;
            }
            if (name == null || name.trim().isEmpty()) {
                return -2;
            }
            String key = name.trim().toLowerCase();
            List<Room> list = new ArrayList<>();
            for (Room r : EngineWorld.rooms.values()) {
                if (r.name.toLowerCase().contains(key)) {
                    list.add(r);
                }
            }
            answer(hallId, 0, list);
            return 0;
        }
    }

    private static Handle opened(long hallId) {
        Handle h = handle(hallId, HALL);
        return h != null && h.open ? h : null;
    }

    private static void answer(long hallId, int category, List<Room> list) {
        JsonArray rooms = new JsonArray();
        for (Room r : list) {
            rooms.add(EngineWorld.roomJson(r));
        }
        emit(hallId, 101, json(obj("category", category, "rooms", rooms)));
    }
}
