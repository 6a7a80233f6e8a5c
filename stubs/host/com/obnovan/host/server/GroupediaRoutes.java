// Stand-in for the Groupedia server (cloud.dorrevex.com/v1: articles of walls, likes by user), answering from its own articles and likes.
package com.obnovan.host.server;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Every call carries key = the app's key; user_id names the reader or liker. Replies:
 * {"meta":{"code":200},"response":{...}} or {"meta":{"code","message"}} with the code as HTTP status.
 * Each read of an article counts a view.
 */
public final class GroupediaRoutes {

    public static final class Article {
        public final String id, wallId, title, content;
        public final Set<String> likes = new LinkedHashSet<>();
        public int views;
        final long date;
        final String authorId, authorName;

        Article(String id, String wallId, String title, String content, long date, String authorId, String authorName) {
            this.id = id;
            this.wallId = wallId;
            this.title = title;
            this.content = content;
            this.date = date;
            this.authorId = authorId;
            this.authorName = authorName;
        }
    }

    private static final Map<String, String[]> walls = new LinkedHashMap<>(); // id -> name, description
    private static final Map<String, Article> articles = new LinkedHashMap<>();

    private GroupediaRoutes() {
    }

    interface Call {
        void handle(Req req, Article article) throws IOException;
    }

    static void register() {
        route("GET", "/v1/articles/*", "/v1/articles/", (req, a) -> {
            a.views++;
            JsonObject r = new JsonObject();
            r.add("article", json(a, req.param("user_id")));
            reply(req, 200, null, r);
        });
        route("POST", "/v1/likes/*", "/v1/likes/", (req, a) -> {
            String user = req.param("user_id");
            boolean add = req.path.endsWith("/add");
            if (user == null || user.isEmpty()) {
                reply(req, 400, "user_id missing", null);
            } else if (!add && !req.path.endsWith("/remove")) {
                reply(req, 404, "no such path: " + req.path, null);
            } else if (add ? !a.likes.add(user) : !a.likes.remove(user)) {
                reply(req, 409, add ? "already liked" : "not liked", null);
            } else {
                reply(req, 200, null, null);
            }
        });
    }

    static synchronized void reset() {
        walls.clear();
        articles.clear();
        walls.put("wall_1", new String[]{"新手指南", "玩转小花鼠"});
        walls.put("wall_2", new String[]{"活动公告", "最新活动"});
        add(new Article("article_1", "wall_1", "如何开一个房间", "点击首页右上角的加号……", 1704067200000L, "10001", "小花鼠"));
        add(new Article("article_2", "wall_2", "春节活动开始啦", "活动期间送礼物双倍积分。", 1706745600000L, "10002", "管理员"));
        articles.get("article_2").likes.add("10003");
    }

    private static void add(Article a) {
        articles.put(a.id, a);
    }

    /** For tests: the article as the server holds it, or null. */
    public static synchronized Article article(String id) {
        return articles.get(id);
    }

    private static JsonObject json(Article a, String userId) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("title", a.title);
        o.addProperty("description", a.content.length() > 10 ? a.content.substring(0, 10) : a.content);
        o.addProperty("content", a.content);
        o.addProperty("url", "https://" + SocialRoutes.HOST + "/articles/" + a.id + ".html");
        o.addProperty("cover", "https://" + SocialRoutes.HOST + "/articles/" + a.id + ".png");
        o.addProperty("date", a.date);
        o.addProperty("views", a.views);
        o.addProperty("likes", a.likes.size());
        o.addProperty("isLiked", userId != null && a.likes.contains(userId));
        JsonObject wall = new JsonObject();
        wall.addProperty("id", a.wallId);
        wall.addProperty("name", walls.get(a.wallId)[0]);
        wall.addProperty("description", walls.get(a.wallId)[1]);
        wall.addProperty("cover", "https://" + SocialRoutes.HOST + "/walls/" + a.wallId + ".png");
        o.add("wall", wall);
        JsonObject user = new JsonObject();
        user.addProperty("id", a.authorId);
        user.addProperty("clientId", "client_" + a.authorId);
        user.addProperty("username", a.authorName);
        o.add("user", user);
        return o;
    }

    /** The article named by the path segment after prefix; unknown ones get 404. */
    private static void route(String method, String pattern, String prefix, Call call) {
        BackendServer.route(method, SocialRoutes.HOST, pattern, req -> {
            synchronized (GroupediaRoutes.class) {
                if (!SocialRoutes.APP_KEY.equals(req.param("key"))) {
                    reply(req, 401, "invalid app key", null);
                    return;
                }
                Article a = articles.get(req.path.substring(prefix.length()).split("/")[0]);
                if (a == null) {
                    reply(req, 404, "article not found", null);
                } else {
                    call.handle(req, a);
                }
            }
        });
    }

    private static void reply(Req req, int code, String message, JsonObject response) throws IOException {
        JsonObject meta = new JsonObject();
        meta.addProperty("code", code);
        if (message != null) {
            meta.addProperty("message", message);
        }
        JsonObject reply = new JsonObject();
        reply.add("meta", meta);
        if (response != null) {
            reply.add("response", response);
        }
        req.json(code, reply);
    }
}
