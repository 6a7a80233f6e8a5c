// Stand-in for the native methods of com.obnovan.mouse.capi.CommunityRoom (library "community"): entering a room, its users, 3 mics, chat, gifts, bugles and its management.
package com.obnovan.host.engine;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obnovan.host.engine.EngineWorld.Account;
import com.obnovan.host.engine.EngineWorld.Black;
import com.obnovan.host.engine.EngineWorld.Goods;
import com.obnovan.host.engine.EngineWorld.Guest;
import com.obnovan.host.engine.EngineWorld.Handle;
import com.obnovan.host.engine.EngineWorld.Member;
import com.obnovan.host.engine.EngineWorld.Room;
import com.obnovan.mouse.bean.RoomList;
import com.obnovan.mouse.capi.CallBack.RoomEventCallBack;
import com.obnovan.mouse.capi.CommunityRoom;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Iterator;
import java.util.Map;

import static com.obnovan.host.engine.EngineWorld.LOCK;
import static com.obnovan.host.engine.EngineWorld.ROOM;
import static com.obnovan.host.engine.EngineWorld.accounts;
import static com.obnovan.host.engine.EngineWorld.emit;
import static com.obnovan.host.engine.EngineWorld.handle;
import static com.obnovan.host.engine.EngineWorld.json;
import static com.obnovan.host.engine.EngineWorld.obj;
import static com.obnovan.host.engine.EngineWorld.rooms;
import static com.obnovan.host.engine.EngineWorld.signedIn;

/**
 * Status codes: 0 accepted, -1 unknown/not opened handle or not in a room, -2 bad argument,
 * -4 no permission (rules: 20 临管, 30 嘉宾, 40 成员, 50 管理员, 95 副族长, 100 族长), -5 muted,
 * -6 not enough money. Results and changes arrive as room events 200-241 on the room callback.
 * A gift is sent with sendChat type 2 and message "goodsId:count[:tag]" (see sendChat); tag, the
 * sender's combo number, comes back in GiftSendResult.tag.
 * Media: each mic has its own media server (2041-2043, RoomMediaServer), the room one more (204);
 * 202 gives the audio format (RoomAudioConfig), 203 the video format of each mic.
 */
@Implements(CommunityRoom.class)
public class ShadowCommunityRoom {

    static final int GIFT_CHAT = 2;
    static final int TRACK_MIN_DIAMONDS = 500;
    /** The media servers (stand-in host names; the player stand-in does not connect). */
    static final String MEDIA_HOST = "media.service.example";
    static final int MEDIA_PORT = 9000;

    @Implementation
    protected int alloc() {
        synchronized (LOCK) {
            return (int) EngineWorld.alloc(ROOM);
        }
    }

    @Implementation
    protected int free(long roomId) {
        synchronized (LOCK) {
            Handle h = handle(roomId, ROOM);
            if (h == null) {
                return -1;
            }
            leave(h);
            EngineWorld.handles.remove(roomId);
            return 0;
        }
    }

    /** Binds the room handle to the user handle and the callback; join then enters a room. */
    @Implementation
    protected int open(long userId, long roomId, int type, String password, RoomEventCallBack roomEventCallBack) {
        synchronized (LOCK) {
            Handle h = handle(roomId, ROOM);
            if (h == null) {
                return -1;
            }
            leave(h);
            h.owner = userId;
            h.callback = roomEventCallBack;
            h.password = password == null ? "" : password;
            h.open = true;
            return 0;
        }
    }

    @Implementation
    protected int openByUrl(long userId, long roomId, String password, RoomEventCallBack roomEventCallBack) {
        return open(userId, roomId, 0, password, roomEventCallBack);
    }

    /**
     * Enters room number i: 200 {room,user,result,error}; on success also 201 room info, 202/203
     * media formats, 204 and 2041-2043 media servers, 221 mic mode, 205 user list, 213 for each mic,
     * 212 mic order, 239 super track, 210 welcome text; the others get 206.
     */
    @Implementation
    protected int join(long roomId, int room, String password) {
        synchronized (LOCK) {
            Handle h = handle(roomId, ROOM);
            if (h == null || !h.open) {
                return -1;
            }
            Account a = signedIn(h.owner);
            Room r = rooms.get(room);
            String pw = password != null && !password.isEmpty() ? password : h.password;
            String error = "";
            if (a == null) {
                error = "请先登录";
            } else if (r == null) {
                error = "房间不存在";
            } else if (banned(r, a.id, 2)) {
                error = "你已被踢出该家族，暂时不能进入";
            } else if (!r.password.isEmpty() && !r.password.equals(pw)) {
                error = "房间密码错误";
            }
            if (!error.isEmpty()) {
                emit(roomId, 200, json(obj("room", room, "user", a == null ? 0 : a.id, "result", 0, "error", error)));
                return 0;
            }
            leave(h);
            // a user is in one room at a time
            for (Room o : rooms.values()) {
                Long oh = o.present.get(a.id);
                if (o != r && oh != null) {
                    Handle x = oh == 0 ? null : handle(oh, ROOM);
                    if (x != null) {
                        x.room = 0;
                    }
                    removeUser(o, a.id);
                }
            }
            Long old = r.present.get(a.id);
            if (old != null && old != 0) {
                Handle oh = handle(old, ROOM);
                if (oh != null) {
                    oh.room = 0;
                }
            }
            r.present.put(a.id, roomId);
            h.room = room;
            emit(roomId, 200, json(obj("room", room, "user", a.id, "result", 1, "error", "")));
            emit(roomId, 201, json(EngineWorld.roomJson(r)));
            media(roomId, r, a.id);
            emit(roomId, 221, micModeJson(r));
            JsonArray users = new JsonArray();
            for (Long u : r.present.keySet()) {
                users.add(user(r, u));
            }
            emit(roomId, 205, json(obj("room", room, "users", users)));
            for (int m = 0; m < r.mics.length; m++) {
                emit(roomId, 213, json(speaker(r, m)));
            }
            emit(roomId, 212, micOrder(r));
            if (!EngineWorld.track.isEmpty()) {
                emit(roomId, 239, trackJson());
            }
            if (!r.welcome.isEmpty()) {
                emit(roomId, 210, json(system(r, a.id, r.welcome)));
            }
            if (old == null) {
                JsonObject u = user(r, a.id);
                u.addProperty("room", room);
                toRoom(r, a.id, 206, json(u));
            }
            return 0;
        }
    }

    /** Leaves the room (the others get 207, a freed mic 213/240) and unbinds the callback. */
    @Implementation
    protected int close(long roomId) {
        synchronized (LOCK) {
            Handle h = handle(roomId, ROOM);
            if (h == null || !h.open) {
                return -1;
            }
            leave(h);
            h.open = false;
            h.callback = null;
            return 0;
        }
    }

    /**
     * Takes mic micIndex when it is free, otherwise queues in the mic order (212). In mic mode 0
     * only managers (50 and up) take a mic themselves, the others queue for a manager to put them
     * up; in mode 2 there is no queue: -3 when the mic is taken.
     */
    @Implementation
    protected int speakApply(long roomId, int micIndex) {
        synchronized (LOCK) {
            Room r = roomOf(roomId);
            long me = me(roomId);
            if (r == null) {
                return -1;
            }
            if (r.micOf(me) >= 0 || r.micOrder.contains(me)) {
                return -2;
            }
            boolean free = micIndex >= 0 && micIndex < r.mics.length && r.mics[micIndex] == 0;
            if (free && (r.micMode != 0 || r.rule(me) >= 50)) {
                putOnMic(r, micIndex, me);
            } else if (r.micMode == 2) {
                return -3;
            } else {
                r.micOrder.add(me);
                toRoom(r, 0, 212, micOrder(r));
            }
            return 0;
        }
    }

    /** Leaves the mic (the first of the mic order moves up) or the mic order. */
    @Implementation
    protected int speakStop(long roomId) {
        synchronized (LOCK) {
            Room r = roomOf(roomId);
            long me = me(roomId);
            if (r == null) {
                return -1;
            }
            int mic = r.micOf(me);
            if (mic >= 0) {
                freeMic(r, mic);
            } else if (r.micOrder.remove(me)) {
                toRoom(r, 0, 212, micOrder(r));
            } else {
                return -2;
            }
            return 0;
        }
    }

    /**
     * Managers (50 and up) set the mic mode (`user`: 0 管理, 1 排麦, 2 自由) and the speaking time in
     * seconds (`micIndex`, at least 60; `mic` is not used): 221 {room,mode,time} to everyone.
     */
    @Implementation
    protected int micManager(long roomId, int user, int micIndex, byte[] mic) {
        synchronized (LOCK) {
            Room r = roomOf(roomId);
            if (r == null) {
                return -1;
            }
            if (user < 0 || user > 2 || micIndex < 60) {
                return -2;
            }
            if (r.rule(me(roomId)) < 50) {
                return -4;
            }
            r.micMode = user;
            r.micTime = micIndex;
            toRoom(r, 0, 221, micModeJson(r));
            return 0;
        }
    }

    /**
     * A manager (rule 20 and up) puts newUser on mic `user` (the mic index 0-2): 225 {room,mic,user};
     * newUser 0 takes the speaker down: 226 {room,mic,user}.
     */
    @Implementation
    protected int setMicUser(long roomId, int user, long newUser) {
        synchronized (LOCK) {
            Room r = roomOf(roomId);
            long me = me(roomId);
            if (r == null) {
                return -1;
            }
            if (r.rule(me) < 20) {
                return -4;
            }
            if (user < 0 || user >= r.mics.length || (newUser != 0 && !r.present.containsKey(newUser))) {
                return -2;
            }
            if (newUser == 0) {
                long old = r.mics[user];
                if (old == 0) {
                    return -2;
                }
                freeMic(r, user);
                toRoom(r, 0, 226, json(obj("room", r.number, "mic", user, "user", old)));
            } else {
                putOnMic(r, user, newUser);
                toRoom(r, 0, 225, json(obj("room", r.number, "mic", user, "user", newUser)));
            }
            return 0;
        }
    }

    /**
     * 210 RoomMessage to everyone in the room (filtered words starred). type 2 sends a gift:
     * message "goodsId:count" to recvId, paid in the goods' currency; everyone gets 215
     * GiftSendResult (big ones also go on the super track, 239), a failure goes to the sender
     * alone with reason.
     */
    @Implementation
    protected int sendChat(long roomId, long recvId, int type, String message, int color, int size, int efficiency, String fontName) {
        synchronized (LOCK) {
            Room r = roomOf(roomId);
            long me = me(roomId);
            if (r == null) {
                return -1;
            }
            if (message == null || message.isEmpty()) {
                return -2;
            }
            if (type == GIFT_CHAT) {
                return gift(roomId, r, me, recvId, message);
            }
            if (banned(r, me, 1) || (r.silent == 1 && r.rule(me) < 20 && r.micOf(me) < 0)) {
                return -5;
            }
            Account s = accounts.get(me);
            Account rv = accounts.get(recvId);
            JsonObject m = obj("room", r.number, "sender_id", me, "sender_name", s.nickname, "sender_face", s.headImg,
                    "sender_rule", r.rule(me), "sender_micIndex", r.micOf(me), "sender_nobility", s.nobility,
                    "recver_id", rv == null ? 0 : recvId, "recver_name", rv == null ? "" : rv.nickname, "type", type,
                    "effects", efficiency, "font_color", color, "font_size", size, "font_name", fontName,
                    "message", filter(r, message));
            toRoom(r, 0, 210, json(m));
            return 0;
        }
    }

    /** Bugle i (1 普通 50 钻, 2 谣言 100 钻 without the name): 216 to the sender; 218 and 239 to every room. */
    @Implementation
    protected int sendBugle(long roomId, String content, int type) {
        synchronized (LOCK) {
            Room r = roomOf(roomId);
            long me = me(roomId);
            if (r == null) {
                return -1;
            }
            Account a = accounts.get(me);
            int cost = type == 2 ? 100 : 50;
            String reason = content == null || content.trim().isEmpty() ? "喇叭内容不能为空"
                    : a.diamond < cost ? "钻石不足，请先充值" : "";
            emit(roomId, 216, json(obj("room", r.number, "user", me, "result", reason.isEmpty() ? 1 : 0, "reason", reason)));
            if (!reason.isEmpty()) {
                return 0;
            }
            a.diamond -= cost;
            EngineWorld.moneyChanged(a);
            JsonObject bugle = obj("room", r.number, "text", filter(r, content), "time", System.currentTimeMillis() / 1000,
                    "user_name", type == 2 ? "匿名" : a.nickname, "user_image", type == 2 ? "" : a.headImg);
            toAllRooms(218, json(bugle));
            addToTrack(obj("room", r.number, "room_name", r.name, "time", System.currentTimeMillis() / 1000, "bugle", bugle));
            return 0;
        }
    }

    /** Managers (50 and up) set the text each entering user gets as message 210. */
    @Implementation
    protected int setWelcomeText(long roomId, String content) {
        synchronized (LOCK) {
            Room r = roomOf(roomId);
            if (r == null) {
                return -1;
            }
            if (r.rule(me(roomId)) < 50) {
                return -4;
            }
            if (content == null) {
                return -2;
            }
            r.welcome = content;
            return 0;
        }
    }

    @Implementation
    protected String getWelcomeText(long roomId) {
        synchronized (LOCK) {
            Room r = roomOf(roomId);
            return r == null ? "" : r.welcome;
        }
    }

    /** i 1 makes the user 临管 (rule 20), 0 takes it back: 228 {room,user,top} and 208 to everyone. */
    @Implementation
    protected int setUserTop(long roomId, long userId, int top) {
        synchronized (LOCK) {
            Room r = roomOf(roomId);
            if (r == null) {
                return -1;
            }
            if (!r.present.containsKey(userId)) {
                return -2;
            }
            if (!over(r, me(roomId), userId, 50)) {
                return -4;
            }
            if (top == 1) {
                r.temp.add(userId);
            } else {
                r.temp.remove(userId);
            }
            toRoom(r, 0, 228, json(obj("room", r.number, "user", userId, "top", top)));
            userChanged(r, userId);
            return 0;
        }
    }

    /** Mutes the user for time minutes (0 lifts it): black list kick_type 1; 224 {room,user,time,reason}. */
    @Implementation
    protected int forbidSpeak(long roomId, long userId, int time, String reason) {
        synchronized (LOCK) {
            Room r = roomOf(roomId);
            if (r == null) {
                return -1;
            }
            if (!over(r, me(roomId), userId, 20)) {
                return -4;
            }
            if (time <= 0) {
                r.black.remove(userId);
            } else {
                black(r, userId, 1, time);
            }
            toRoom(r, 0, 224, json(obj("room", r.number, "user", userId, "time", time, "reason", reason)));
            return 0;
        }
    }

    /** Managers set the filter words (separated by commas or spaces); returns the words kept. */
    @Implementation
    protected String setFilterWord(long roomId, String word) {
        synchronized (LOCK) {
            Room r = roomOf(roomId);
            if (r == null) {
                return null;
            }
            if (r.rule(me(roomId)) >= 50 && word != null) {
                r.filterWord = word;
            }
            return r.filterWord;
        }
    }

    @Implementation
    protected String getFilterWord(long roomId) {
        synchronized (LOCK) {
            Room r = roomOf(roomId);
            return r == null ? "" : r.filterWord;
        }
    }

    /**
     * type 0 removes a member or refuses an applicant, 10 makes/keeps a member with rule operate
     * (40, 50, 95), 1 with the caller's own id applies to join. Answer 231 Member
     * {user,name,date,level,rule,result,reason} to the caller.
     */
    @Implementation
    protected int memberManager(long roomId, long userId, int type, int operate) {
        synchronized (LOCK) {
            Room r = roomOf(roomId);
            if (r == null) {
                return -1;
            }
            long me = me(roomId);
            Account target = accounts.get(userId);
            if (target == null) {
                return -2;
            }
            Member m = r.members.get(userId);
            String reason = "";
            if (type == 1 && userId == me) {
                if (m != null || userId == r.owner) {
                    reason = m != null && m.level == 1 ? "已经申请过了" : "你已经是成员了";
                } else {
                    m = member(userId, 1, 40);
                    r.members.put(userId, m);
                }
            } else if (!over(r, me, userId, 50)) {
                reason = "权限不足";
            } else if (type == 0) {
                if (m == null) {
                    reason = "该用户不是成员";
                } else {
                    r.members.remove(userId);
                    m.level = 0;
                }
            } else if (type == 10) {
                int rule = operate == 50 || operate == 95 ? operate : 40;
                if (rule >= r.rule(me)) {
                    reason = "权限不足";
                } else {
                    if (m == null) {
                        m = member(userId, 10, rule);
                        r.members.put(userId, m);
                    }
                    m.level = 10;
                    m.rule = rule;
                }
            } else {
                reason = "操作无效";
            }
            emit(roomId, 231, json(obj("user", userId, "name", target.nickname, "date", m == null ? "" : m.date,
                    "level", m == null ? 0 : m.level, "rule", m == null ? 0 : m.rule,
                    "result", reason.isEmpty() ? 1 : 0, "reason", reason)));
            if (reason.isEmpty()) {
                userChanged(r, userId);
            }
            return 0;
        }
    }

    /** The invited user answers: 0 gives up being a guest of the room, 1 keeps it. */
    @Implementation
    protected int guestComfirm(long roomId, int confirm) {
        synchronized (LOCK) {
            Room r = roomOf(roomId);
            if (r == null) {
                return -1;
            }
            long me = me(roomId);
            if (!r.guests.containsKey(me)) {
                return -2;
            }
            if (confirm == 0) {
                r.guests.remove(me);
                userChanged(r, me);
            }
            return 0;
        }
    }

    /** Managers make (operate 1) or drop (0) a guest: 234 GuestInfo to the caller, 235 to the guest. */
    @Implementation
    protected int guestManager(long roomId, long uid, int operate) {
        synchronized (LOCK) {
            Room r = roomOf(roomId);
            if (r == null) {
                return -1;
            }
            long me = me(roomId);
            if (accounts.get(uid) == null) {
                return -2;
            }
            String reason = "";
            if (!over(r, me, uid, 50)) {
                reason = "权限不足";
            } else if (operate == 1) {
                if (!r.guests.containsKey(uid)) {
                    Guest g = new Guest();
                    g.user = uid;
                    g.date = EngineWorld.today();
                    r.guests.put(uid, g);
                }
            } else if (r.guests.remove(uid) == null) {
                reason = "该用户不是嘉宾";
            }
            String info = json(obj("room", r.number, "guest", uid, "level", reason.isEmpty() && operate == 1 ? 10 : 0,
                    "manager", accounts.get(me).nickname, "reason", reason));
            emit(roomId, 234, info);
            if (reason.isEmpty()) {
                Long gh = r.present.get(uid);
                if (gh != null && gh != 0) {
                    emit(gh, 235, info);
                }
                userChanged(r, uid);
            }
            return 0;
        }
    }

    @Implementation
    protected int queryMicOrder(long roomId) {
        synchronized (LOCK) {
            Room r = roomOf(roomId);
            if (r == null) {
                return -1;
            }
            emit(roomId, 212, micOrder(r));
            return 0;
        }
    }

    /** 230 {page_index:0,member:[{user,name,date,level,rule}]}: members (level 10) and applicants (1). */
    @Implementation
    protected int queryMember(long roomId) {
        synchronized (LOCK) {
            Room r = roomOf(roomId);
            if (r == null) {
                return -1;
            }
            JsonArray list = new JsonArray();
            for (Member m : r.members.values()) {
                list.add(obj("user", m.user, "name", accounts.get(m.user).nickname, "date", m.date, "level", m.level,
                        "rule", m.rule, "result", 1, "reason", m.level == 1 ? "申请加入家族" : ""));
            }
            emit(roomId, 230, json(obj("page_index", 0, "member", list)));
            return 0;
        }
    }

    /** 233 {page_index:0,guest:[{user,name,date,level}]}. */
    @Implementation
    protected int queryGuest(long roomId) {
        synchronized (LOCK) {
            Room r = roomOf(roomId);
            if (r == null) {
                return -1;
            }
            JsonArray list = new JsonArray();
            for (Guest g : r.guests.values()) {
                list.add(obj("user", g.user, "name", accounts.get(g.user).nickname, "date", g.date, "level", g.level));
            }
            emit(roomId, 233, json(obj("page_index", 0, "guest", list)));
            return 0;
        }
    }

    /**
     * type 2 kicks the user out of the room and the family for `day` minutes (222 {room,mic,user}
     * to everyone, then he leaves); type 1 mutes him like forbidSpeak.
     */
    @Implementation
    protected int kickUser(long roomId, long userId, int type, int day, String reason) {
        synchronized (LOCK) {
            Room r = roomOf(roomId);
            if (r == null) {
                return -1;
            }
            if (accounts.get(userId) == null || day <= 0 || (type != 1 && type != 2)) {
                return -2;
            }
            if (!over(r, me(roomId), userId, 20)) {
                return -4;
            }
            if (type == 1) {
                return forbidSpeak(roomId, userId, day, reason);
            }
            black(r, userId, 2, day);
            r.members.remove(userId);
            r.guests.remove(userId);
            r.temp.remove(userId);
            toRoom(r, 0, 222, json(obj("room", r.number, "mic", r.micOf(userId), "user", userId)));
            Long kh = r.present.get(userId);
            if (kh != null) {
                if (kh != 0) {
                    leave(handle(kh, ROOM));
                } else {
                    removeUser(r, userId);
                }
            }
            return 0;
        }
    }

    /** Managers lift a mute or kick; the caller gets the new list, 209. */
    @Implementation
    protected int cancelBlackUser(long roomId, long userId) {
        synchronized (LOCK) {
            Room r = roomOf(roomId);
            if (r == null) {
                return -1;
            }
            if (r.rule(me(roomId)) < 20) {
                return -4;
            }
            if (r.black.remove(userId) == null) {
                return -2;
            }
            emit(roomId, 209, blackJson(r));
            return 0;
        }
    }

    /** 209 {room,users:[{user,name,kick_type,kick_time}]}; kick_time = when it was done (s). */
    @Implementation
    protected int requestBlackUsers(long roomId) {
        synchronized (LOCK) {
            Room r = roomOf(roomId);
            if (r == null) {
                return -1;
            }
            emit(roomId, 209, blackJson(r));
            return 0;
        }
    }

    /** silent 1: only speakers and managers may chat; everyone gets a notice (210). */
    @Implementation
    protected int setSlientMode(long roomId, int silent) {
        synchronized (LOCK) {
            Room r = roomOf(roomId);
            if (r == null) {
                return -1;
            }
            if (r.rule(me(roomId)) < 50) {
                return -4;
            }
            r.silent = silent == 1 ? 1 : 0;
            toRoom(r, 0, 210, json(system(r, 0, r.silent == 1 ? "房间已开启禁言模式" : "房间已关闭禁言模式")));
            return 0;
        }
    }

    /** 副族长 and 族长 change name, image and topic: 201 to everyone. */
    @Implementation
    protected int setRoomInfo(long roomId, RoomList.Rooms room) {
        synchronized (LOCK) {
            Room r = roomOf(roomId);
            if (r == null) {
                return -1;
            }
            if (room == null) {
                return -2;
            }
            if (r.rule(me(roomId)) < 95) {
                return -4;
            }
            String name = EngineWorld.str(room, "name").trim();
            String image = EngineWorld.str(room, "image");
            Object topic = EngineWorld.get(room, "topic");
            if (!name.isEmpty()) {
                r.name = name;
            }
            if (!image.isEmpty()) {
                r.image = image;
            }
            if (topic != null) {
                r.topic = topic.toString();
            }
            toRoom(r, 0, 201, json(EngineWorld.roomJson(r)));
            return 0;
        }
    }

    /** Fills id, room, name, image, hot and topic of the room the handle is in. */
    @Implementation
    protected int getRoomInfo(long roomId, RoomList.Rooms room) {
        synchronized (LOCK) {
            Room r = roomOf(roomId);
            if (r == null) {
                return -1;
            }
            if (room == null) {
                return -2;
            }
            EngineWorld.put(room, "id", r.number);
            EngineWorld.put(room, "room", r.number);
            EngineWorld.put(room, "name", r.name);
            EngineWorld.put(room, "image", r.image);
            EngineWorld.put(room, "hot", r.hot());
            EngineWorld.put(room, "topic", r.topic);
            return 0;
        }
    }

    @Implementation
    protected int setRoomImage(long roomId, String image) {
        synchronized (LOCK) {
            Room r = roomOf(roomId);
            if (r == null) {
                return -1;
            }
            if (image == null || image.isEmpty()) {
                return -2;
            }
            if (r.rule(me(roomId)) < 95) {
                return -4;
            }
            r.image = image;
            toRoom(r, 0, 201, json(EngineWorld.roomJson(r)));
            return 0;
        }
    }

    @Implementation
    protected int setRoomName(long roomId, String name) {
        synchronized (LOCK) {
            Room r = roomOf(roomId);
            if (r == null) {
                return -1;
            }
            if (name == null || name.trim().isEmpty()) {
                return -2;
            }
            if (r.rule(me(roomId)) < 95) {
                return -4;
            }
            r.name = name.trim();
            toRoom(r, 0, 201, json(EngineWorld.roomJson(r)));
            return 0;
        }
    }

    /** i 1 keeps the room as a favorite, 0 drops it: 236 {room,favorite,result:1}. */
    @Implementation
    protected int favorite(long roomId, int favorite) {
        synchronized (LOCK) {
            Room r = roomOf(roomId);
            if (r == null) {
                return -1;
            }
            long me = me(roomId);
            if (favorite == 1) {
                r.favorites.add(me);
            } else {
                r.favorites.remove(me);
            }
            emit(roomId, 236, json(obj("room", r.number, "favorite", favorite == 1 ? 1 : 0, "result", 1)));
            return 0;
        }
    }

    /** Managers and speakers switch a room game on/off: 241 {room,game,state} to everyone. */
    @Implementation
    protected int setGameState(long roomId, int gameId, int state) {
        synchronized (LOCK) {
            Room r = roomOf(roomId);
            if (r == null) {
                return -1;
            }
            long me = me(roomId);
            if (r.rule(me) < 50 && r.micOf(me) < 0) {
                return -4;
            }
            r.gameState.put(gameId, state);
            toRoom(r, 0, 241, json(obj("room", r.number, "game", gameId, "state", state)));
            return 0;
        }
    }

    @Implementation
    protected int getGameState(long roomId, int gameId) {
        synchronized (LOCK) {
            Room r = roomOf(roomId);
            if (r == null) {
                return -1;
            }
            Integer s = r.gameState.get(gameId);
            return s == null ? 0 : s;
        }
    }

    // ---- helpers (LOCK held) ----

    /** The room the handle is in, null when none. */
    static Room roomOf(long roomHandle) {
        Handle h = handle(roomHandle, ROOM);
        return h == null || !h.open || h.room == 0 ? null : rooms.get(h.room);
    }

    /** The user the room handle is for. */
    static long me(long roomHandle) {
        Handle h = handle(roomHandle, ROOM);
        return h == null ? 0 : EngineWorld.userOf(h.owner);
    }

    /** True when actor has at least rule min and a higher rule than target. */
    static boolean over(Room r, long actor, long target, int min) {
        int rule = r.rule(actor);
        return rule >= min && rule > r.rule(target) && actor != target;
    }

    static boolean banned(Room r, long user, int kickType) {
        Black b = r.black.get(user);
        if (b != null && b.until <= System.currentTimeMillis() / 1000) {
            r.black.remove(user);
            return false;
        }
        return b != null && b.kickType == kickType;
    }

    static void black(Room r, long user, int kickType, int minutes) {
        Black b = new Black();
        b.user = user;
        b.kickType = kickType;
        b.until = System.currentTimeMillis() / 1000 + minutes * 60L;
        b.time = System.currentTimeMillis() / 1000;
        r.black.put(user, b);
    }

    static Member member(long user, int level, int rule) {
        Member m = new Member();
        m.user = user;
        m.level = level;
        m.rule = rule;
        m.date = EngineWorld.today();
        return m;
    }

    /** RoomUsers.Users of a user in the room. */
    static JsonObject user(Room r, long uid) {
        Account a = accounts.get(uid);
        int mic = r.micOf(uid);
        long time = mic >= 0 ? (System.currentTimeMillis() - r.micSince[mic]) / 1000 : 0;
        return obj("user", uid, "name", a.nickname, "face", a.headImg, "rule", r.rule(uid), "mic", mic,
                "micIndex", mic, "nobility", a.nobility, "time", time);
    }

    /** RoomSpeakerInfo of mic m (user 0 when free). */
    static JsonObject speaker(Room r, int m) {
        long uid = r.mics[m];
        Account a = uid == 0 ? null : accounts.get(uid);
        long time = a == null ? 0 : (System.currentTimeMillis() - r.micSince[m]) / 1000;
        return obj("room", r.number, "mic", m, "audio", a == null ? 0 : 1, "video", 0, "user", uid,
                "name", a == null ? "" : a.nickname, "face", a == null ? "" : a.headImg,
                "rule", a == null ? 0 : r.rule(uid), "online", a == null ? 0 : 1,
                "guest", a != null && r.guests.containsKey(uid) ? 1 : 0, "nobility", a == null ? 0 : a.nobility,
                "star", 0, "rank", 0, "time", time);
    }

    /** RoomMicOrder {room,order:[Users]}. */
    static String micOrder(Room r) {
        JsonArray order = new JsonArray();
        for (Long u : r.micOrder) {
            order.add(user(r, u));
        }
        return json(obj("room", r.number, "order", order));
    }

    static String blackJson(Room r) {
        JsonArray users = new JsonArray();
        long now = System.currentTimeMillis() / 1000;
        for (Iterator<Black> it = r.black.values().iterator(); it.hasNext(); ) {
            Black b = it.next();
            if (b.until <= now) {
                it.remove();
            } else {
                users.add(obj("user", b.user, "name", accounts.get(b.user).nickname, "kick_type", b.kickType,
                        "kick_time", b.time));
            }
        }
        return json(obj("room", r.number, "users", users));
    }

    /** A RoomMessage from the room itself (sender 0) to recver (0 = everyone). */
    static JsonObject system(Room r, long recver, String text) {
        Account rv = accounts.get(recver);
        return obj("room", r.number, "sender_id", 0, "sender_name", r.name, "sender_face", r.image,
                "sender_rule", 0, "sender_micIndex", -1, "sender_nobility", 0, "recver_id", recver,
                "recver_name", rv == null ? "" : rv.nickname, "type", 0, "effects", 0, "font_color", 0,
                "font_size", 0, "font_name", "", "message", text);
    }

    static String filter(Room r, String text) {
        for (String w : r.filterWord.split("[,，\\s]+")) {
            if (!w.isEmpty()) {
                text = text.replace(w, new String(new char[w.length()]).replace('\0', '*'));
            }
        }
        return text;
    }

    static String trackJson() {
        JsonArray list = new JsonArray();
        for (JsonObject o : EngineWorld.track) {
            list.add(o);
        }
        return json(list);
    }

    static void addToTrack(JsonObject entry) {
        EngineWorld.track.add(0, entry);
        while (EngineWorld.track.size() > 20) {
            EngineWorld.track.remove(EngineWorld.track.size() - 1);
        }
        toAllRooms(239, trackJson());
    }

    /** Sends to every room handle in room r except the one of user `except` (0: to all). */
    static void toRoom(Room r, long except, int type, String data) {
        for (Map.Entry<Long, Long> e : r.present.entrySet()) {
            if (e.getValue() != 0 && e.getKey() != except) {
                emit(e.getValue(), type, data);
            }
        }
    }

    static void toAllRooms(int type, String data) {
        for (Room r : rooms.values()) {
            toRoom(r, 0, type, data);
        }
    }

    static void userChanged(Room r, long uid) {
        if (r.present.containsKey(uid)) {
            JsonObject u = user(r, uid);
            u.addProperty("room", r.number);
            toRoom(r, 0, 208, json(u));
        }
    }

    static void putOnMic(Room r, int mic, long uid) {
        int from = r.micOf(uid);
        if (from == mic) {
            return;
        }
        if (from >= 0) {
            r.mics[from] = 0;
            toRoom(r, 0, 213, json(speaker(r, from)));
            toRoom(r, 0, 240, json(obj("room", r.number, "mic", from, "old_speaker", uid, "new_speaker", 0)));
        }
        long old = r.mics[mic];
        if (r.micOrder.remove(uid)) {
            toRoom(r, 0, 212, micOrder(r));
        }
        r.mics[mic] = uid;
        r.micSince[mic] = System.currentTimeMillis();
        toRoom(r, 0, 213, json(speaker(r, mic)));
        toRoom(r, 0, 240, json(obj("room", r.number, "mic", mic, "old_speaker", old, "new_speaker", uid)));
        if (old != 0) {
            toRoom(r, 0, 226, json(obj("room", r.number, "mic", mic, "user", old)));
        }
    }

    /** Frees mic m; in mic mode 1 (排麦) the first of the mic order still in the room moves up. */
    static void freeMic(Room r, int m) {
        long old = r.mics[m];
        r.mics[m] = 0;
        long next = 0;
        while (r.micMode == 1 && !r.micOrder.isEmpty() && next == 0) {
            long u = r.micOrder.remove(0);
            if (r.present.containsKey(u)) {
                next = u;
            }
        }
        if (next != 0) {
            r.mics[m] = next;
            r.micSince[m] = System.currentTimeMillis();
            toRoom(r, 0, 212, micOrder(r));
        }
        toRoom(r, 0, 213, json(speaker(r, m)));
        toRoom(r, 0, 240, json(obj("room", r.number, "mic", m, "old_speaker", old, "new_speaker", next)));
    }

    /** The room handle leaves its room, if any. */
    static void leave(Handle h) {
        if (h == null || h.room == 0) {
            return;
        }
        Room r = rooms.get(h.room);
        h.room = 0;
        if (r == null) {
            return;
        }
        long uid = 0;
        for (Map.Entry<Long, Long> e : r.present.entrySet()) {
            if (e.getValue() == h.id) {
                uid = e.getKey();
            }
        }
        if (uid != 0) {
            removeUser(r, uid);
        }
    }

    static void removeUser(Room r, long uid) {
        JsonObject u = user(r, uid);
        u.addProperty("room", r.number);
        r.present.remove(uid);
        ShadowCommunityAvoidNumber.userLeft(r, uid);
        int mic = r.micOf(uid);
        if (mic >= 0) {
            freeMic(r, mic);
        }
        if (r.micOrder.remove(uid)) {
            toRoom(r, 0, 212, micOrder(r));
        }
        toRoom(r, 0, 207, json(u));
    }

    /** sendChat type 2: "goodsId:count[:tag]" to recvId. */
    static int gift(long roomHandle, Room r, long me, long recvId, String message) {
        String[] p = message.split(":");
        Goods g;
        int count;
        int tag;
        try {
            g = EngineWorld.goods.get(Integer.parseInt(p[0].trim()));
            count = p.length > 1 ? Integer.parseInt(p[1].trim()) : 1;
            tag = p.length > 2 ? Integer.parseInt(p[2].trim()) : 0;
        } catch (NumberFormatException e) {
            return -2;
        }
        Account s = accounts.get(me);
        Account rv = accounts.get(recvId);
        if (g == null || count <= 0 || rv == null) {
            return -2;
        }
        long cost = (long) g.price * count;
        long balance = g.currency == 1 ? s.coin : s.diamond;
        JsonObject res = obj("room", r.number, "sender", me, "sender_name", s.nickname, "sender_image", s.headImg,
                "recver", recvId, "recver_name", rv.nickname, "recver_image", rv.headImg, "goods", g.id,
                "count", count, "carry", "", "giftImage", goodsFile(g.id, 0), "room_name", r.name,
                "time", System.currentTimeMillis() / 1000, "tag", tag, "reason", "");
        if (balance < cost) {
            res.addProperty("reason", g.currency == 1 ? "金币不足" : "钻石不足，请先充值");
            emit(roomHandle, 215, json(res));
            return 0;
        }
        if (g.currency == 1) {
            s.coin -= cost;
        } else {
            s.diamond -= cost;
            rv.coin += cost;
            EngineWorld.moneyChanged(rv);
        }
        EngineWorld.moneyChanged(s);
        toRoom(r, 0, 215, json(res));
        if (g.currency == 10 && cost >= TRACK_MIN_DIAMONDS) {
            addToTrack(res);
        }
        return 0;
    }

    /** The formats (202, 203 per mic) and media servers (204 the room's, 2041-2043 per mic) for user uid. */
    static void media(long roomHandle, Room r, long uid) {
        emit(roomHandle, 202, json(obj("room", r.number, "codec", 1, "channels", 1, "samplerate", 16000,
                "samplebits", 16, "bitrate", 32000)));
        for (int m = 0; m < r.mics.length; m++) {
            emit(roomHandle, 203, json(obj("room", r.number, "mic", m, "codec", 1, "width", 320, "height", 240,
                    "framerate", 15, "bitrate", 300000)));
        }
        emit(roomHandle, 204, json(obj("room", r.number, "mic", -1, "addr", MEDIA_HOST, "port", MEDIA_PORT,
                "session", (int) (uid % 100000) * 10)));
        for (int m = 0; m < r.mics.length; m++) {
            emit(roomHandle, 2041 + m, json(obj("room", r.number, "mic", m, "addr", MEDIA_HOST,
                    "port", MEDIA_PORT + 1 + m, "session", (int) (uid % 100000) * 10 + 1 + m)));
        }
    }

    static String micModeJson(Room r) {
        return json(obj("room", r.number, "mode", r.micMode, "time", r.micTime));
    }

    /** URL of a goods picture: fileType 0 the 32px icon (png), 1 the 32px gif, 2 the best gif, 3 the better gif. */
    static String goodsFile(int id, int fileType) {
        switch (fileType) {
            case 0:
                return EngineWorld.IMG + "gift_" + id + ".png";
            case 1:
                return EngineWorld.IMG + "gift_" + id + "_32.gif";
            case 2:
                return EngineWorld.IMG + "gift_" + id + "_best.gif";
            case 3:
                return EngineWorld.IMG + "gift_" + id + "_better.gif";
            default:
                return null;
        }
    }
}
