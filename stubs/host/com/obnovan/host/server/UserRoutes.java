// Stand-in for the app's HTTP backend: IM account binding (/arrownock/*) and the user's family rooms (/user/*, over the engine stand-in's rooms).
package com.obnovan.host.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obnovan.host.engine.EngineWorld;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class UserRoutes {

    /** The IM (push/chat) account bound to one app user; the IM stand-in reads these. */
    public static final class ImIdentity {
        public final long userId;
        public final String imUserId, clientId;
        public String name, image, signature;
        public int gender;

        ImIdentity(long userId) {
            this.userId = userId;
            imUserId = "AIM" + hex("im-user:" + userId);
            clientId = "AC" + hex("im-client:" + userId);
        }

        private static String hex(String seed) {
            return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").substring(0, 20);
        }
    }

    static final List<String> KINDS = Arrays.asList("owner", "member", "guest", "favorite");

    private static final Map<Long, ImIdentity> identities = new LinkedHashMap<>();

    private UserRoutes() {
    }

    static void register() {
        BackendServer.route("GET", null, "/arrownock/login", UserRoutes::bind);
        BackendServer.route("POST", null, "/arrownock/user/info", UserRoutes::updateInfo);
        for (final String kind : KINDS) {
            BackendServer.route("GET", null, "/user/" + kind + "/list", req -> list(req, kind));
        }
        // The owner of a room cannot leave it this way.
        for (final String kind : KINDS.subList(1, 4)) {
            BackendServer.route("GET", null, "/user/" + kind + "/remove", req -> remove(req, kind));
        }
    }

    static synchronized void reset() {
        identities.clear();
    }

    static synchronized ImIdentity identity(long userId) {
        return identities.get(userId);
    }

    static synchronized List<ImIdentity> identities() {
        return new ArrayList<>(identities.values());
    }

    /** name, gender, image, signature → {"result":1,"data":{user_id, arrownock_user_id, arrownock_client_id}}. */
    private static void bind(Req req) throws IOException {
        Long userId = BackendServer.signedIn(req);
        if (userId == null) {
            return;
        }
        // Fields the request leaves out come from the account (read first: no lock inside another).
        EngineWorld.Account account = EngineWorld.account(userId);
        String name, image, signature;
        int gender;
        synchronized (EngineWorld.LOCK) {
            name = account.nickname;
            image = account.headImg;
            signature = account.signature;
            gender = account.gender;
        }
        ImIdentity id;
        synchronized (UserRoutes.class) {
            id = identities.get(userId);
            if (id == null) {
                id = new ImIdentity(userId);
                id.name = name;
                id.image = image;
                id.signature = signature;
                id.gender = gender;
                identities.put(userId, id);
            }
            profile(id, req);
        }
        JsonObject data = new JsonObject();
        data.addProperty("user_id", String.valueOf(userId));
        data.addProperty("arrownock_user_id", id.imUserId);
        data.addProperty("arrownock_client_id", id.clientId);
        JsonObject reply = BackendServer.result(1, null);
        reply.add("data", data);
        req.json(200, reply);
    }

    /** POST form name, gender, image, signature → {"result":1}; result 0 when no IM account is bound. */
    private static void updateInfo(Req req) throws IOException {
        Long userId = BackendServer.signedIn(req);
        if (userId == null) {
            return;
        }
        synchronized (UserRoutes.class) {
            ImIdentity id = identities.get(userId);
            if (id == null) {
                req.json(200, BackendServer.result(0, "IM账号未绑定"));
                return;
            }
            profile(id, req);
        }
        req.json(200, BackendServer.result(1, null));
    }

    private static void profile(ImIdentity id, Req req) {
        if (req.param("name") != null) {
            id.name = req.param("name");
        }
        if (req.param("image") != null) {
            id.image = req.param("image");
        }
        if (req.param("signature") != null) {
            id.signature = req.param("signature");
        }
        id.gender = (int) req.longParam("gender", id.gender);
    }

    /** Whether the user owns the engine's room, is a member (level 10) or guest of it, or keeps it as a favorite. */
    private static boolean in(EngineWorld.Room room, long userId, String kind) {
        switch (kind) {
            case "owner":
                return room.owner == userId;
            case "member":
                EngineWorld.Member m = room.members.get(userId);
                return m != null && m.level == 10;
            case "guest":
                return room.guests.containsKey(userId);
            default:
                return room.favorites.contains(userId);
        }
    }

    /** → {"result":1,"data":[{room_id, room_name, room_image}]} of the signed-in user. */
    private static void list(Req req, String kind) throws IOException {
        Long userId = BackendServer.signedIn(req);
        if (userId == null) {
            return;
        }
        JsonArray data = new JsonArray();
        synchronized (EngineWorld.LOCK) {
            for (int number : EngineWorld.roomNumbers()) {
                EngineWorld.Room room = EngineWorld.room(number);
                if (in(room, userId, kind)) {
                    JsonObject item = new JsonObject();
                    item.addProperty("room_id", String.valueOf(number));
                    item.addProperty("room_name", room.name);
                    item.addProperty("room_image", room.image);
                    data.add(item);
                }
            }
        }
        JsonObject reply = BackendServer.result(1, null);
        reply.add("data", data);
        req.json(200, reply);
    }

    /** room=&lt;id&gt; → {"result":1} once the user left it; result 0 when the user had no such tie. */
    private static void remove(Req req, String kind) throws IOException {
        Long userId = BackendServer.signedIn(req);
        if (userId == null) {
            return;
        }
        boolean removed = false;
        synchronized (EngineWorld.LOCK) {
            EngineWorld.Room room = EngineWorld.room((int) req.longParam("room", -1));
            if (room != null && in(room, userId, kind)) {
                removed = true;
                if (kind.equals("member")) {
                    room.members.remove(userId);
                } else if (kind.equals("guest")) {
                    room.guests.remove(userId);
                } else {
                    room.favorites.remove(userId);
                }
            }
        }
        req.json(200, removed ? BackendServer.result(1, null) : BackendServer.result(0, "不在该家族中"));
    }
}
