// Stand-in for the native methods of com.obnovan.mouse.capi.CommunityAvoidNumber (library "community"): the avoid-number game (逃避数字) of a room.
package com.obnovan.host.engine;

import com.google.gson.JsonObject;
import com.obnovan.host.engine.EngineWorld.Account;
import com.obnovan.host.engine.EngineWorld.AvoidGame;
import com.obnovan.host.engine.EngineWorld.Handle;
import com.obnovan.host.engine.EngineWorld.Room;
import com.obnovan.mouse.capi.CommunityAvoidNumber;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;

import static com.obnovan.host.engine.EngineWorld.AVOID;
import static com.obnovan.host.engine.EngineWorld.GAME;
import static com.obnovan.host.engine.EngineWorld.LOCK;
import static com.obnovan.host.engine.EngineWorld.accounts;
import static com.obnovan.host.engine.EngineWorld.emit;
import static com.obnovan.host.engine.EngineWorld.handle;
import static com.obnovan.host.engine.EngineWorld.json;
import static com.obnovan.host.engine.EngineWorld.obj;

/**
 * A round: a speaker robs the presenter seat (start → 1001), the presenter picks a secret number
 * and the stake (play → 1002), the others bet a number each (play → 1002 per bettor), the presenter
 * ends betting with the dare options (showdown → 1003 presenter/winner/loser with numbers, then
 * 1004 options): the bet closest to the presenter's number loses, the farthest wins. The presenter
 * or the loser picks a dare (adventureInfo → 1005), everyone throws flowers/bombs (like → 1006),
 * the presenter passes or punishes the loser, who then pays the stake in coins (stop → 1000, next
 * round). Events go, with their RoomGameAvoidNumber JSON as data, to the game handles
 * (CommunityRoomGame.create) of everyone in the room. Status: 0 accepted, -1 unknown handle or not
 * in a room, -2 bad argument, -4 not allowed now.
 */
@Implements(CommunityAvoidNumber.class)
public class ShadowCommunityAvoidNumber {

    static final String TITLE = "逃避数字";

    /** Opens the game for the game handle communityId; returns the avoid-number handle (0 = refused). */
    @Implementation
    protected int open(long communityId) {
        synchronized (LOCK) {
            Handle gh = handle(communityId, GAME);
            if (gh == null || !gh.open) {
                return 0;
            }
            long id = EngineWorld.alloc(AVOID);
            handle(id, AVOID).owner = communityId;
            Room r = roomOfGame(gh);
            if (r != null) {
                AvoidGame g = game(r);
                // the current state of the round, for a player coming in late
                if (g.state == 0) {
                    emit(communityId, 1000, "{}");
                } else {
                    emit(communityId, 1001, json(base(g)));
                    if (g.state >= 3) {
                        emit(communityId, 1003, json(result(g)));
                        emit(communityId, 1004, json(options(g)));
                    }
                    if (g.state == 4) {
                        emit(communityId, 1005, json(dare(g)));
                    }
                }
            }
            return (int) id;
        }
    }

    @Implementation
    protected int close(long communityId) {
        synchronized (LOCK) {
            return handle(communityId, AVOID) != null && EngineWorld.handles.remove(communityId) != null ? 0 : -1;
        }
    }

    /** Robs the presenter seat: only a speaker (on a mic), only while no round runs. */
    @Implementation
    protected int start(long communityId) {
        synchronized (LOCK) {
            long me = player(communityId);
            Room r = room(communityId);
            if (r == null) {
                return -1;
            }
            AvoidGame g = game(r);
            if (g.state != 0 || r.micOf(me) < 0) {
                return -4;
            }
            reset(g);
            g.presenter = me;
            g.state = 1;
            toGame(r, 1001, json(base(g)));
            return 0;
        }
    }

    /** Passes (index 1) or punishes (index 0) the loser; a new round starts (1000). */
    @Implementation
    protected int stop(long communityId, int index) {
        synchronized (LOCK) {
            long me = player(communityId);
            Room r = room(communityId);
            if (r == null) {
                return -1;
            }
            AvoidGame g = game(r);
            if (g.state != 4 || me != g.presenter) {
                return -4;
            }
            if (index == 0) {
                Account loser = accounts.get(g.loser);
                loser.coin = Math.max(0, loser.coin - g.bonus);
                EngineWorld.moneyChanged(loser);
            }
            reset(g);
            toGame(r, 1000, "{}");
            return 0;
        }
    }

    /** The presenter sets his number (index) and the stake (playId); a player bets his number. */
    @Implementation
    protected int play(long communityId, int index, int playId) {
        synchronized (LOCK) {
            long me = player(communityId);
            Room r = room(communityId);
            if (r == null) {
                return -1;
            }
            if (index < 0 || index > 999 || playId < 0) {
                return -2;
            }
            AvoidGame g = game(r);
            if (me == g.presenter && g.state == 1) {
                g.number = index;
                g.bonus = playId;
                g.state = 2;
            } else if (me != g.presenter && g.state == 2) {
                g.bets.remove(me);
                g.bets.put(me, index);
            } else {
                return -4;
            }
            JsonObject o = base(g);
            o.add("user", player(me, -1));
            toGame(r, 1002, json(o));
            return 0;
        }
    }

    /** A flower (index 1) or a bomb (0) for the dare being done: 1006 {like,unlike}. */
    @Implementation
    protected int like(long communityId, int index) {
        synchronized (LOCK) {
            Room r = room(communityId);
            if (r == null) {
                return -1;
            }
            AvoidGame g = game(r);
            if (g.state != 4) {
                return -4;
            }
            if (index == 1) {
                g.like++;
            } else {
                g.unlike++;
            }
            JsonObject o = base(g);
            o.addProperty("like", g.like);
            o.addProperty("unlike", g.unlike);
            toGame(r, 1006, json(o));
            return 0;
        }
    }

    /** The presenter or the loser picks dare index (title taskContent, detail userInfo): 1005. */
    @Implementation
    protected int adventureInfo(long communityId, int index, String taskContent, String userInfo) {
        synchronized (LOCK) {
            long me = player(communityId);
            Room r = room(communityId);
            if (r == null) {
                return -1;
            }
            AvoidGame g = game(r);
            if (g.state != 3 || (me != g.presenter && me != g.loser)) {
                return -4;
            }
            g.title = taskContent == null ? "" : taskContent;
            g.detail = userInfo == null ? "" : userInfo;
            g.state = 4;
            g.like = 0;
            g.unlike = 0;
            toGame(r, 1005, json(dare(g)));
            return 0;
        }
    }

    /** The presenter or the loser shows new dare options (a JSON list [{id,title,detail}]): 1004. */
    @Implementation
    protected int adventureOptions(long communityId, String optionJson) {
        synchronized (LOCK) {
            long me = player(communityId);
            Room r = room(communityId);
            if (r == null) {
                return -1;
            }
            AvoidGame g = game(r);
            if (g.state != 3 || (me != g.presenter && me != g.loser)) {
                return -4;
            }
            if (optionJson == null || !optionJson.trim().startsWith("[")) {
                return -2;
            }
            g.options = optionJson;
            toGame(r, 1004, json(options(g)));
            return 0;
        }
    }

    /** The presenter ends the betting with the dare options: 1003 then 1004; no bets: 1000. */
    @Implementation
    protected int showdown(long communityId, String showdown) {
        synchronized (LOCK) {
            long me = player(communityId);
            Room r = room(communityId);
            if (r == null) {
                return -1;
            }
            AvoidGame g = game(r);
            if (g.state != 2 || me != g.presenter) {
                return -4;
            }
            if (showdown == null || !showdown.trim().startsWith("[")) {
                return -2;
            }
            if (g.bets.isEmpty()) {
                reset(g);
                toGame(r, 1000, "{}");
                return 0;
            }
            int near = Integer.MAX_VALUE;
            int far = -1;
            for (Map.Entry<Long, Integer> b : g.bets.entrySet()) {
                int d = Math.abs(b.getValue() - g.number);
                if (d < near) {
                    near = d;
                    g.loser = b.getKey();
                }
                if (d > far) {
                    far = d;
                    g.winner = b.getKey();
                }
            }
            g.options = showdown;
            g.state = 3;
            toGame(r, 1003, json(result(g)));
            toGame(r, 1004, json(options(g)));
            return 0;
        }
    }

    // ---- helpers (LOCK held) ----

    /** A user left room r: a round he presents ends, his bet goes. */
    static void userLeft(Room r, long uid) {
        AvoidGame g = EngineWorld.games.get(r.number);
        if (g == null) {
            return;
        }
        if (g.state != 0 && g.presenter == uid) {
            reset(g);
            toGame(r, 1000, "{}");
        } else if (g.state == 2) {
            g.bets.remove(uid);
        }
    }

    static AvoidGame game(Room r) {
        AvoidGame g = EngineWorld.games.get(r.number);
        if (g == null) {
            g = new AvoidGame();
            EngineWorld.games.put(r.number, g);
        }
        return g;
    }

    static void reset(AvoidGame g) {
        g.state = 0;
        g.presenter = 0;
        g.number = 0;
        g.bonus = 0;
        g.bets.clear();
        g.winner = 0;
        g.loser = 0;
        g.options = "[]";
        g.title = "";
        g.detail = "";
        g.like = 0;
        g.unlike = 0;
    }

    /** The user playing through avoid-number handle h. */
    static long player(long h) {
        Handle ah = handle(h, AVOID);
        Handle gh = ah == null ? null : handle(ah.owner, GAME);
        return gh == null ? 0 : EngineWorld.userOf(gh.owner);
    }

    static Room room(long h) {
        Handle ah = handle(h, AVOID);
        Handle gh = ah == null ? null : handle(ah.owner, GAME);
        return gh == null || !gh.open ? null : roomOfGame(gh);
    }

    /** The room the game handle's user is in (through a room handle). */
    static Room roomOfGame(Handle gh) {
        long uid = EngineWorld.userOf(gh.owner);
        for (Room r : EngineWorld.rooms.values()) {
            Long rh = r.present.get(uid);
            if (uid != 0 && rh != null && rh != 0) {
                return r;
            }
        }
        return null;
    }

    /** Sends to the game handles of everyone in room r. */
    static void toGame(Room r, int type, String data) {
        for (Handle h : EngineWorld.handles.values().toArray(new Handle[0])) {
            if (h.kind == GAME && h.open && h.callback != null && roomOfGame(h) == r) {
                emit(h.id, type, data);
            }
        }
    }

    /** A player as RoomUsers.Users with the game fields id, image and number (-1: hidden). */
    static JsonObject player(long uid, int number) {
        Account a = accounts.get(uid);
        JsonObject o = obj("id", uid, "user", uid, "name", a.nickname, "image", a.headImg, "face", a.headImg);
        if (number >= 0) {
            o.addProperty("number", number);
        }
        return o;
    }

    static JsonObject base(AvoidGame g) {
        return obj("presenter_id", g.presenter, "title", TITLE, "game", TITLE, "adventure", g.bonus,
                "presenter", player(g.presenter, -1));
    }

    static JsonObject result(AvoidGame g) {
        JsonObject o = base(g);
        o.add("presenter", player(g.presenter, g.number));
        o.add("winner", player(g.winner, g.bets.get(g.winner)));
        o.add("loser", player(g.loser, g.bets.get(g.loser)));
        o.addProperty("options", g.options);
        return o;
    }

    static JsonObject options(AvoidGame g) {
        JsonObject o = base(g);
        o.addProperty("options", g.options);
        return o;
    }

    static JsonObject dare(AvoidGame g) {
        JsonObject o = base(g);
        o.addProperty("game", g.title);
        o.addProperty("title", g.title);
        o.addProperty("detail", g.detail);
        o.add("loser", player(g.loser, g.bets.get(g.loser)));
        return o;
    }
}
