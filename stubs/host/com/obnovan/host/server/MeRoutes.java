// Stand-in for the app's HTTP backend: the Me tab's paths: feedback (/report), the WeChat public account's followers (/user/openid) and the money tree (/moneytree/*).
package com.obnovan.host.server;

import com.google.gson.JsonObject;
import com.obnovan.host.engine.EngineWorld;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MeRoutes {

    /** Coins one harvest pays; harvests a day: 1, plus one per share that day, at most MAX_SHARES of them. */
    public static final int COINS_PER_PICK = 20;
    public static final int MAX_SHARES = 5;

    /** One feedback as /report received it. */
    public static final class Report {
        public final long userId;
        public final String content, contact;

        Report(long userId, String content, String contact) {
            this.userId = userId;
            this.content = content;
            this.contact = contact;
        }
    }

    private static final List<Report> reports = new ArrayList<>();
    // WeChat unionid -> openid under the public account, for those who follow it
    private static final Map<String, String> followers = new HashMap<>();
    // user id -> {epoch day, harvests that day}
    private static final Map<Long, long[]> picks = new HashMap<>();

    private MeRoutes() {
    }

    static void register() {
        BackendServer.route("POST", null, "/report", MeRoutes::report);
        BackendServer.route("GET", null, "/user/openid", MeRoutes::openid);
        BackendServer.route("GET", null, "/moneytree/info", req -> moneyTree(req, false));
        BackendServer.route("GET", null, "/moneytree/pick", req -> moneyTree(req, true));
    }

    static synchronized void reset() {
        reports.clear();
        followers.clear();
        picks.clear();
    }

    public static synchronized List<Report> reports() {
        return new ArrayList<>(reports);
    }

    /** The WeChat user unionid follows the public account, under openid. */
    public static synchronized void follow(String unionid, String openid) {
        followers.put(unionid, openid);
    }

    /** content, contact → {"result":1}; empty content → result 0. */
    private static void report(Req req) throws IOException {
        Long userId = BackendServer.signedIn(req);
        if (userId == null) {
            return;
        }
        String content = req.param("content");
        if (content == null || content.trim().isEmpty()) {
            req.json(200, BackendServer.result(0, "反馈内容不能为空"));
            return;
        }
        String contact = req.param("contact");
        synchronized (MeRoutes.class) {
            reports.add(new Report(userId, content, contact == null ? "" : contact));
        }
        req.json(200, BackendServer.result(1, null));
    }

    /** unionid → {"result":1,"openid"} when that WeChat user follows the public account, else result 0. */
    private static void openid(Req req) throws IOException {
        if (BackendServer.signedIn(req) == null) {
            return;
        }
        String openid;
        synchronized (MeRoutes.class) {
            openid = followers.get(req.param("unionid"));
        }
        if (openid == null) {
            req.json(200, BackendServer.result(0, "未关注公众号"));
            return;
        }
        JsonObject reply = BackendServer.result(1, null);
        reply.addProperty("openid", openid);
        req.json(200, reply);
    }

    /** shares (today's shares) → {"result":1,"left"}; a pick also pays COINS_PER_PICK → "coin", or result 0 when none is left. */
    private static void moneyTree(Req req, boolean pick) throws IOException {
        Long userId = BackendServer.signedIn(req);
        if (userId == null) {
            return;
        }
        long shares = Math.max(0, Math.min(MAX_SHARES, req.longParam("shares", 0)));
        long today = LocalDate.now().toEpochDay();
        boolean paid = false;
        long left;
        synchronized (MeRoutes.class) {
            long[] day = picks.get(userId);
            if (day == null || day[0] != today) {
                day = new long[]{today, 0};
                picks.put(userId, day);
            }
            left = 1 + shares - day[1];
            if (pick && left > 0) {
                day[1]++;
                left--;
                paid = true;
            }
        }
        if (paid) {
            EngineWorld.addCoin(userId, COINS_PER_PICK);
        }
        JsonObject reply = BackendServer.result(pick && !paid ? 0 : 1, pick && !paid ? "今天的金币已经摇完了" : null);
        reply.addProperty("left", Math.max(0, left));
        if (paid) {
            reply.addProperty("coin", COINS_PER_PICK);
        }
        req.json(200, reply);
    }
}
