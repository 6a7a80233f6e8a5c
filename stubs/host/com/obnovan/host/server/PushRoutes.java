// Stand-in for the push server's HTTP API (push.dorrevex.com/v1/push): device tokens, anIds, lookup of the push socket, mute and settings, over the state in com.obnovan.host.push.PushServer.
package com.obnovan.host.server;

import com.google.gson.JsonObject;
import com.obnovan.host.push.PushServer;

import java.io.IOException;

/**
 * Every call carries key = the app's key and (but for anid.json and a first token) anid = the
 * device's anId or token. Replies: {"meta":{"status":"ok","code":200},"response":{...}} or
 * {"meta":{"status":"fail","code","message"}} with the code as HTTP status.
 */
public final class PushRoutes {

    private PushRoutes() {
    }

    interface Call {
        JsonObject handle(Req req, String key) throws PushServer.PushError;
    }

    static void register() {
        route("POST", "registration.json", (req, key) -> {
            JsonObject r = new JsonObject();
            r.addProperty("token", PushServer.issueToken(key));
            return r;
        });
        route("GET", "registration.json", (req, key) -> {
            JsonObject r = new JsonObject();
            r.addProperty("port", PushServer.lookup(key, req.param("anid")));
            r.addProperty("host", PushServer.HOST);
            return r;
        });
        route("POST", "anid.json", (req, key) -> {
            JsonObject r = new JsonObject();
            r.addProperty("anid", PushServer.register(key, req.param("token"), req.param("provider"),
                    req.param("device_name"), req.param("anid")));
            return r;
        });
        route("POST", "mute.json", (req, key) -> {
            if (req.param("mute") != null) {
                return settings(PushServer.mute(key, req.param("anid"), Boolean.parseBoolean(req.param("mute"))));
            }
            return settings(PushServer.schedule(key, req.param("anid"), (int) req.longParam("start", -1), (int) req.longParam("end", -1)));
        });
        route("GET", "settings.json", (req, key) -> settings(PushServer.device(key, req.param("anid"))));
        route("POST", "settings.json", (req, key) -> {
            if (req.param("enabled") == null) {
                throw new PushServer.PushError(400, "enabled missing");
            }
            return settings(PushServer.setEnabled(key, req.param("anid"), Boolean.parseBoolean(req.param("enabled"))));
        });
    }

    static void reset() {
        PushServer.reset();
    }

    private static JsonObject settings(PushServer.Device d) {
        JsonObject r = new JsonObject();
        r.addProperty("enabled", d.enabled);
        r.addProperty("mute", d.mute);
        r.addProperty("schedule_start", d.scheduleStart);
        r.addProperty("schedule_end", d.scheduleEnd);
        return r;
    }

    private static void route(String method, String path, Call call) {
        BackendServer.route(method, PushServer.HOST, "/v1/push/" + path, req -> {
            JsonObject meta = new JsonObject();
            JsonObject reply = new JsonObject();
            reply.add("meta", meta);
            try {
                if (!SocialRoutes.APP_KEY.equals(req.param("key"))) {
                    throw new PushServer.PushError(401, "invalid app key");
                }
                reply.add("response", call.handle(req, req.param("key")));
                meta.addProperty("status", "ok");
                meta.addProperty("code", 200);
                req.json(200, reply);
            } catch (PushServer.PushError e) {
                meta.addProperty("status", "fail");
                meta.addProperty("code", e.code);
                meta.addProperty("message", e.getMessage());
                req.json(e.code, reply);
            }
        });
    }
}
