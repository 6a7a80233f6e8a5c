// Stand-in for the IM server (im.dorrevex.com: sessions, long-poll, topics, messages, history, the service desk, blacklists, topic counts and removal, status updates, signed push settings, device ids) and the social server's users and friends (cloud.dorrevex.com/v2/users, /v2/friends), over the state in com.obnovan.host.im.ImServer.
package com.obnovan.host.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obnovan.host.engine.EngineWorld;
import com.obnovan.host.im.ImServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Every call carries key = the app's key. Replies: {"meta":{"status":"ok","code":200},"response":{...}}
 * or {"meta":{"status":"fail","code","message"}} — on the IM host with the code as HTTP status, on
 * the social host with HTTP 200 (as the rest of the social server). IM users are the app's accounts
 * under their IM identities (bound by /arrownock/login, else the one they would get).
 */
public final class ImRoutes {

    public static final String IM_HOST = "im.dorrevex.com";
    static final long POLL_WAIT_MS = 25000;
    /** The secret PushSettingsUpdater signs with. */
    static final String SIGNING_SECRET = "YOUR_SIGNING_SECRET";

    private ImRoutes() {
    }

    interface Call {
        void handle(Req req) throws IOException, ImServer.ImError;
    }

    static void register() {
        ImServer.setDirectory(new ImServer.Directory() {
            @Override
            public JsonObject user(String clientId) {
                for (long id : EngineWorld.accountIds()) {
                    if (identity(id).clientId.equals(clientId)) {
                        return userJson(identity(id));
                    }
                }
                return null;
            }

            @Override
            public List<String> clients() {
                List<String> clients = new ArrayList<>();
                for (long id : EngineWorld.accountIds()) {
                    clients.add(identity(id).clientId);
                }
                return clients;
            }

            @Override
            public String clientOf(long appUserId) {
                return identity(appUserId).clientId;
            }
        });
        im("POST", "/v1/im/connect.json", ImRoutes::connect);
        im("POST", "/v1/im/disconnect.json", req -> {
            ImServer.disconnect(req.param("session"));
            ok(req, new JsonObject());
        });
        im("GET", "/v1/im/poll.json", ImRoutes::poll);
        im("POST", "/v1/im/messages/send.json", ImRoutes::send);
        im("GET", "/v1/im/topics/history.json", ImRoutes::history);
        im("POST", "/v1/im/topics/create.json", req -> topicReply(req,
                ImServer.createTopic(req.param("name"), members(req.param("client_id"), req.param("client")))));
        im("POST", "/v1/im/topics/add_clients.json", req -> topicReply(req,
                ImServer.addClients(req.param("topic_id"), members(null, req.param("client")))));
        im("POST", "/v1/im/topics/private.json", req -> topicReply(req,
                ImServer.privateTopic(req.param("client_id"), req.param("target"))));
        im("POST", "/v1/im/blacklist/add.json", req -> {
            ImServer.block(req.param("client_id"), req.param("topic_id"), req.param("target"));
            ok(req, new JsonObject());
        });
        im("POST", "/v1/im/blacklist/remove.json", req -> {
            ImServer.unblock(req.param("client_id"), req.param("topic_id"), req.param("target"));
            ok(req, new JsonObject());
        });
        im("GET", "/v1/im/blacklist/list.json", req -> {
            JsonArray clients = new JsonArray();
            ImServer.blocked(req.param("client_id"), req.param("topic_id")).forEach(clients::add);
            JsonObject r = new JsonObject();
            r.add("clients", clients);
            ok(req, r);
        });
        im("GET", "/v1/im/topics/counts.json", req -> {
            long[] counts = ImServer.counts(req.param("client_id"), req.param("topic_id"),
                    "true".equals(req.param("reversed")), req.param("start_id"));
            JsonObject r = new JsonObject();
            r.addProperty("total", counts[0]);
            r.addProperty("count", counts[1]);
            ok(req, r);
        });
        im("POST", "/v1/im/topics/remove.json", req -> {
            ImServer.removeTopic(req.param("client_id"), req.param("topic_id"), "true".equals(req.param("notify")),
                    req.param("customData"));
            ok(req, new JsonObject());
        });
        im("POST", "/v1/im/status.json", req -> {
            ImServer.status(req.param("client_id"), req.param("session"), req.param("destination"),
                    req.param("device_id"), req.param("topic_id"));
            ok(req, new JsonObject());
        });
        im("POST", "/v1/im/signed_push_settings.json", ImRoutes::signedPushSettings);
        im("POST", "/v1/im/report_device_id.json", req -> {
            ImServer.reportDeviceId(req.param("client_id"), req.param("device_id"));
            ok(req, new JsonObject());
        });
        im("GET", "/v1/desk/groups.json", req -> {
            JsonObject r = new JsonObject();
            r.add("groups", ImServer.deskGroups());
            ok(req, r);
        });
        im("POST", "/v1/desk/sessions/create.json", req -> {
            JsonObject r = new JsonObject();
            r.add("session", ImServer.deskSession(req.param("client_id"), req.param("group_id")));
            ok(req, r);
        });
        im("POST", "/v1/desk/messages/send.json", req -> {
            JsonObject r = new JsonObject();
            r.addProperty("timestamp", ImServer.deskSend(req.param("client_id"), req.param("group_id"),
                    req.param("type"), req.param("message"), req.param("data")));
            ok(req, r);
        });
        im("GET", "/v1/desk/messages/history.json", req -> {
            JsonObject r = new JsonObject();
            r.add("messages", array(ImServer.deskHistory(req.param("client_id"), req.param("group_id"),
                    (int) req.longParam("limit", 0), req.longParam("timestamp", 0))));
            r.addProperty("total_page", 1);
            ok(req, r);
        });

        social("GET", "users/get.json", req -> {
            JsonObject user = ImServer.user(req.param("client_id"));
            if (user == null) {
                throw new ImServer.ImError(404, "user not found");
            }
            JsonObject r = new JsonObject();
            r.add("user", user);
            ok(req, r);
        });
        social("GET", "users/query.json", req -> {
            JsonArray users = new JsonArray();
            for (String client : ImServer.clients()) {
                users.add(ImServer.user(client));
            }
            JsonObject r = new JsonObject();
            r.add("users", users);
            ok(req, r);
        });
        social("GET", "friends/list.json", req -> {
            JsonArray list = new JsonArray();
            for (Map.Entry<String, Boolean> f : ImServer.friends(req.param("client_id")).entrySet()) {
                JsonObject item = new JsonObject();
                item.add("user", ImServer.user(f.getKey()));
                item.addProperty("is_mutual", f.getValue());
                list.add(item);
            }
            JsonObject r = new JsonObject();
            r.add("friends", list);
            ok(req, r);
        });
        social("POST", "friends/requests/send.json", req -> {
            JsonObject r = new JsonObject();
            r.addProperty("is_mutual", ImServer.requestFriend(req.param("client_id"), req.param("target_client_id")));
            ok(req, r);
        });
        social("GET", "friends/requests/list.json", req -> {
            JsonObject r = new JsonObject();
            r.add("requests", array(ImServer.requestsTo(req.param("client_id"))));
            ok(req, r);
        });
        social("POST", "friends/requests/approve.json", req -> {
            ImServer.approve(req.param("client_id"), req.param("request_id"));
            ok(req, new JsonObject());
        });
        social("POST", "friends/requests/reject.json", req -> {
            ImServer.reject(req.param("client_id"), req.param("request_id"));
            ok(req, new JsonObject());
        });
    }

    static void reset() {
        ImServer.reset();
    }

    /** A bound identity, else the one the account would get. */
    static UserRoutes.ImIdentity identity(long appUserId) {
        UserRoutes.ImIdentity bound = UserRoutes.identity(appUserId);
        return bound != null ? bound : new UserRoutes.ImIdentity(appUserId);
    }

    /** As im.model.User.parseJSON reads it; the bound profile wins over the account's. */
    static JsonObject userJson(UserRoutes.ImIdentity id) {
        String name = id.name, image = id.image, signature = id.signature;
        int gender = id.gender;
        if (name == null) {
            EngineWorld.Account account = EngineWorld.account(id.userId);
            synchronized (EngineWorld.LOCK) {
                name = account.nickname;
                image = account.headImg;
                signature = account.signature;
                gender = account.gender;
            }
        }
        JsonObject user = new JsonObject();
        user.addProperty("id", id.imUserId);
        user.addProperty("clientId", id.clientId);
        user.addProperty("extUserId", String.valueOf(id.userId));
        user.addProperty("firstName", name);
        user.addProperty("gender", String.valueOf(gender));
        JsonObject properties = new JsonObject();
        properties.addProperty("image", image == null ? "" : image);
        properties.addProperty("signature", signature == null ? "" : signature);
        user.add("properties", properties);
        return user;
    }

    private static List<String> members(String first, String csv) {
        List<String> list = new ArrayList<>();
        if (first != null && !first.isEmpty()) {
            list.add(first);
        }
        if (csv != null && !csv.isEmpty()) {
            for (String c : Arrays.asList(csv.split(","))) {
                if (!list.contains(c)) {
                    list.add(c);
                }
            }
        }
        return list;
    }

    private static JsonArray array(List<JsonObject> items) {
        JsonArray array = new JsonArray();
        items.forEach(array::add);
        return array;
    }

    private static void connect(Req req) throws IOException, ImServer.ImError {
        JsonObject r = new JsonObject();
        r.addProperty("session", ImServer.connect(req.param("client_id")));
        r.addProperty("host", IM_HOST);
        r.addProperty("port", 443);
        ok(req, r);
    }

    private static void poll(Req req) throws IOException, ImServer.ImError {
        JsonObject r = new JsonObject();
        r.add("events", ImServer.poll(req.param("client_id"), req.param("session"),
                req.longParam("since", 0), POLL_WAIT_MS));
        ok(req, r);
    }

    private static void send(Req req) throws IOException, ImServer.ImError {
        JsonObject m = ImServer.send(req.param("client_id"), req.param("session"), req.param("topic_id"),
                req.param("msg_id"), req.param("content_type"), req.param("message"), req.param("fileType"),
                req.param("customData"));
        JsonObject r = new JsonObject();
        r.addProperty("msg_id", m.get("msg_id").getAsString());
        r.addProperty("timestamp", m.get("timestamp").getAsLong());
        ok(req, r);
    }

    private static void history(Req req) throws IOException, ImServer.ImError {
        JsonObject r = new JsonObject();
        r.add("messages", array(ImServer.history(req.param("topic_id"), req.param("me"),
                (int) req.longParam("limit", 0), req.longParam("timestamp", 0))));
        ok(req, r);
    }

    /**
     * As PushSettingsUpdater signs: Base64 HMAC-SHA1 (SIGNING_SECRET) of the path followed by the
     * parameters in name order (the key as in the URL); the date may be 15 minutes off at most.
     */
    private static void signedPushSettings(Req req) throws IOException, ImServer.ImError {
        String base = "/v1/im/signed_push_settings.json" + "client=" + req.param("client") + "&date=" + req.param("date")
                + "&key=" + req.param("key") + "&service=" + req.param("service") + "&type=" + req.param("type")
                + "&value=" + req.param("value");
        byte[] expected;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(SIGNING_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            expected = Base64.getEncoder().encode(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        String signature = req.param("signature");
        if (signature == null || !MessageDigest.isEqual(expected, signature.getBytes(StandardCharsets.UTF_8))) {
            throw new ImServer.ImError(403, "invalid signature");
        }
        try {
            long date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).parse(req.param("date")).getTime();
            if (Math.abs(System.currentTimeMillis() - date) > 15 * 60 * 1000) {
                throw new ImServer.ImError(403, "request expired");
            }
        } catch (ParseException e) {
            throw new ImServer.ImError(400, "bad date");
        }
        if (!"anpush".equals(req.param("service"))) {
            throw new ImServer.ImError(400, "unknown service");
        }
        ImServer.pushSetting(req.param("client"), (int) req.longParam("type", 0), req.param("value"));
        ok(req, new JsonObject());
    }

    private static void topicReply(Req req, ImServer.Topic topic) throws IOException {
        JsonObject t = new JsonObject();
        t.addProperty("id", topic.id);
        t.addProperty("name", topic.name);
        t.addProperty("created_at", System.currentTimeMillis());
        t.addProperty("updated_at", System.currentTimeMillis());
        JsonObject r = new JsonObject();
        r.add("topic", t);
        ok(req, r);
    }

    private static void im(String method, String path, Call call) {
        BackendServer.route(method, IM_HOST, path, req -> run(req, call, true));
    }

    private static void social(String method, String path, Call call) {
        BackendServer.route(method, SocialRoutes.HOST, "/v2/" + path, req -> run(req, call, false));
    }

    private static void run(Req req, Call call, boolean im) throws IOException {
        try {
            if (!SocialRoutes.APP_KEY.equals(req.param("key"))) {
                throw new ImServer.ImError(401, "invalid app key");
            }
            call.handle(req);
        } catch (ImServer.ImError e) {
            JsonObject meta = new JsonObject();
            meta.addProperty("status", "fail");
            meta.addProperty("code", e.code);
            meta.addProperty("message", e.getMessage());
            JsonObject reply = new JsonObject();
            reply.add("meta", meta);
            req.json(im ? e.code : 200, reply);
        }
    }

    private static void ok(Req req, JsonObject response) throws IOException {
        JsonObject meta = new JsonObject();
        meta.addProperty("status", "ok");
        meta.addProperty("code", 200);
        JsonObject reply = new JsonObject();
        reply.add("meta", meta);
        reply.add("response", response);
        req.json(200, reply);
    }
}
