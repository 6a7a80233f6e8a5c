// Stand-in for the social server (cloud.dorrevex.com/v2, AnSocial-style): topic circles with members and IM topic ids, posts with photos, likes, comments, photo uploads.
package com.obnovan.host.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obnovan.host.engine.EngineWorld;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every call carries key = the app's key. Replies are HTTP 200 {"meta":{"status":"ok","code":200},
 * "response":{...}}, or {"meta":{"status":"fail","code":4xx,"message"}}. Users are the app's
 * accounts under their IM identity (social id = UserRoutes.ImIdentity.imUserId, extUserId = the
 * app's user id); a bound identity's profile wins over the account's.
 */
public final class SocialRoutes {

    static final String HOST = "cloud.dorrevex.com";
    static final String APP_KEY = "mouse_social_key";
    static final String PHOTO_URL = "http://" + HOST + "/v2/photos/files/";
    private static final long T0 = 1704067200000L; // 2024-01-01 08:00 +08:00

    public static final class Circle {
        public String id, name, description, photoUrl, topicId;
        public final List<String> userIds = new ArrayList<>();
        long createdAt;
    }

    public static final class Post {
        public String id, circleId, userId, content;
        public final List<String> photoUrls = new ArrayList<>();
        public final Set<String> likes = new LinkedHashSet<>();
        public int commentCount;
        long createdAt;
    }

    public static final class Comment {
        public String id, postId, userId, replyUserId, content;
        long createdAt;
    }

    private static final Map<String, Circle> circles = new LinkedHashMap<>();
    private static final Map<String, Post> posts = new LinkedHashMap<>();
    private static final Map<String, Comment> comments = new LinkedHashMap<>();
    private static final Map<String, Req.Part> photos = new HashMap<>();
    private static int nextId;
    private static long clock;

    private SocialRoutes() {
    }

    interface Call {
        void handle(Req req) throws IOException;
    }

    static void register() {
        route("GET", "circles/query.json", SocialRoutes::queryCircles);
        route("POST", "circles/join.json", SocialRoutes::joinCircle);
        route("POST", "circles/create.json", SocialRoutes::createCircle);
        route("GET", "posts/query.json", SocialRoutes::queryPosts);
        route("POST", "posts/create.json", SocialRoutes::createPost);
        route("POST", "posts/delete.json", SocialRoutes::deletePost);
        route("POST", "likes/create.json", SocialRoutes::like);
        route("GET", "comments/query.json", SocialRoutes::queryComments);
        route("POST", "comments/create.json", SocialRoutes::createComment);
        route("POST", "photos/create.json", req -> createPhoto(req, true));
        route("POST", "photos/upload.json", req -> createPhoto(req, false));
        route("GET", "users/profile.json", SocialRoutes::getUser);
        BackendServer.route("GET", HOST, "/v2/photos/files/*", SocialRoutes::photoFile);
    }

    /** Keyed calls: a wrong key is refused before the call runs. */
    private static void route(String method, String path, Call call) {
        BackendServer.route(method, HOST, "/v2/" + path, req -> {
            if (!APP_KEY.equals(req.param("key"))) {
                fail(req, 401, "invalid app key");
                return;
            }
            synchronized (SocialRoutes.class) {
                call.handle(req);
            }
        });
    }

    // ---- seed ----

    static synchronized void reset() {
        circles.clear();
        posts.clear();
        comments.clear();
        photos.clear();
        // Ids go on counting, as a server's would, so a client's cache never meets an old id again.
        clock = T0;
        String[][] seeds = {
                {"唱歌圈", "爱唱歌的都来这里", "10002,10003"},
                {"游戏圈", "开黑上分", "10004"},
                {"萌宠圈", "晒猫晒狗", "10005,10002"},
                {"美食圈", "吃货聚集地", "10006"},
                {"旅行圈", "在路上", "10003"},
                {"电影圈", "今天看什么", "10004,10005"},
                {"读书圈", "一起读书", "10002"},
                {"运动圈", "动起来", "10006,10003"},
        };
        for (int i = 0; i < seeds.length; i++) {
            Circle c = circle("circle_topic_" + (i + 1), seeds[i][0], seeds[i][1], seedUser(Long.parseLong(seeds[i][2].split(",")[0])));
            c.photoUrl = PHOTO_URL + "seed_circle_" + (i + 1) + ".png";
            for (String member : seeds[i][2].split(",")) {
                if (!c.userIds.contains(seedUser(Long.parseLong(member)))) {
                    c.userIds.add(seedUser(Long.parseLong(member)));
                }
            }
        }
        // 12 posts in the first circle (more than a page), two in the second
        for (int i = 1; i <= 12; i++) {
            Post p = post("c1", seedUser(i % 2 == 0 ? 10002 : 10003), "唱歌圈的第" + i + "条动态");
            if (i % 4 == 0) {
                for (int k = 1; k <= i / 4; k++) {
                    p.photoUrls.add(PHOTO_URL + "seed_post_" + i + "_" + k + ".png");
                }
            }
        }
        post("c2", seedUser(10004), "今晚谁一起开黑");
        post("c2", seedUser(10004), "上分成功！");
    }

    private static String seedUser(long appUserId) {
        return ImRoutes.identity(appUserId).imUserId;
    }

    private static String id(String prefix) {
        return prefix + (++nextId);
    }

    private static Circle circle(String topicId, String name, String description, String ownerId) {
        Circle c = new Circle();
        c.id = "c" + (circles.size() + 1);
        c.topicId = topicId;
        c.name = name;
        c.description = description;
        c.userIds.add(ownerId);
        c.createdAt = clock += 60000;
        circles.put(c.id, c);
        return c;
    }

    private static Post post(String circleId, String userId, String content) {
        Post p = new Post();
        p.id = id("p");
        p.circleId = circleId;
        p.userId = userId;
        p.content = content;
        p.createdAt = clock += 60000;
        posts.put(p.id, p);
        return p;
    }

    // ---- users ----

    /** The app user behind a social id (an account's IM identity, bound or not), or null. */
    private static UserRoutes.ImIdentity identity(String socialId) {
        for (long id : socialId == null ? new ArrayList<Long>() : EngineWorld.accountIds()) {
            if (ImRoutes.identity(id).imUserId.equals(socialId)) {
                return ImRoutes.identity(id);
            }
        }
        return null;
    }

    private static UserRoutes.ImIdentity identityOfApp(long appUserId) {
        return EngineWorld.account(appUserId) != null ? ImRoutes.identity(appUserId) : null;
    }

    /** As im.model.User.parseJSON reads it (the IM server's form). */
    private static JsonObject userJson(String socialId) {
        UserRoutes.ImIdentity id = identity(socialId);
        return id == null ? null : ImRoutes.userJson(id);
    }

    private static void getUser(Req req) throws IOException {
        String socialId = req.param("user_id");
        if (socialId == null) {
            UserRoutes.ImIdentity id = identityOfApp(req.longParam("ext_user_id", -1));
            socialId = id == null ? null : id.imUserId;
        }
        JsonObject user = userJson(socialId);
        if (user == null) {
            fail(req, 404, "user not found");
            return;
        }
        JsonObject response = new JsonObject();
        response.add("user", user);
        ok(req, response, null);
    }

    // ---- circles ----

    private static JsonObject circleJson(Circle c) {
        JsonObject json = new JsonObject();
        json.addProperty("id", c.id);
        json.addProperty("name", c.name);
        json.addProperty("description", c.description);
        json.addProperty("photo_url", c.photoUrl);
        json.addProperty("topic_id", c.topicId);
        JsonArray users = new JsonArray();
        for (String u : c.userIds) {
            users.add(u);
        }
        json.add("user_ids", users);
        json.addProperty("created_at", c.createdAt);
        return json;
    }

    private static void queryCircles(Req req) throws IOException {
        JsonArray list = new JsonArray();
        for (Circle c : circles.values()) {
            list.add(circleJson(c));
        }
        JsonObject response = new JsonObject();
        response.add("circles", list);
        ok(req, response, null);
    }

    /** circle_id, user_id → the circle with the user among its members (joining twice adds nobody). */
    private static void joinCircle(Req req) throws IOException {
        Circle c = circles.get(req.param("circle_id"));
        String userId = req.param("user_id");
        if (c == null || identity(userId) == null) {
            fail(req, 404, c == null ? "circle not found" : "user not found");
            return;
        }
        if (!c.userIds.contains(userId)) {
            c.userIds.add(userId);
        }
        JsonObject response = new JsonObject();
        response.add("circle", circleJson(c));
        ok(req, response, null);
    }

    /** topic_id, user_id, name, description, photo files → the circle (photo = first file) and its first post. */
    private static void createCircle(Req req) throws IOException {
        String userId = req.param("user_id");
        List<String> urls = storePhotos(req, userId);
        if (identity(userId) == null || isEmpty(req.param("topic_id")) || isEmpty(req.param("name")) || urls.isEmpty()) {
            fail(req, 400, identity(userId) == null ? "user not found" : "topic_id, name and a photo are required");
            return;
        }
        Circle c = circle(req.param("topic_id"), req.param("name"), req.param("description"), userId);
        c.photoUrl = urls.get(0);
        Post p = post(c.id, userId, req.param("description"));
        p.photoUrls.addAll(urls);
        JsonObject response = new JsonObject();
        response.add("circle", circleJson(c));
        response.add("post", postJson(p));
        ok(req, response, null);
    }

    // ---- posts ----

    private static JsonObject postJson(Post p) {
        JsonObject json = new JsonObject();
        json.addProperty("id", p.id);
        json.addProperty("circle_id", p.circleId);
        json.addProperty("content", p.content);
        json.addProperty("created_at", p.createdAt);
        json.addProperty("like_count", p.likes.size());
        json.addProperty("comment_count", p.commentCount);
        JsonArray urls = new JsonArray();
        for (String u : p.photoUrls) {
            urls.add(u);
        }
        json.add("photo_urls", urls);
        json.add("user", userJson(p.userId));
        return json;
    }

    /** circle_id, or user_id / ext_user_id; page (from 1), limit → newest first, meta.total. */
    private static void queryPosts(Req req) throws IOException {
        String circleId = req.param("circle_id");
        String userId = req.param("user_id");
        if (circleId == null && userId == null) {
            UserRoutes.ImIdentity id = identityOfApp(req.longParam("ext_user_id", -1));
            userId = id == null ? "" : id.imUserId;
        }
        List<Post> found = new ArrayList<>();
        for (Post p : posts.values()) {
            if (circleId != null ? circleId.equals(p.circleId) : p.userId.equals(userId)) {
                found.add(0, p);
            }
        }
        int page = (int) Math.max(1, req.longParam("page", 1));
        int limit = (int) Math.max(1, Math.min(100, req.longParam("limit", 10)));
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * limit; i < found.size() && i < page * limit; i++) {
            list.add(postJson(found.get(i)));
        }
        JsonObject response = new JsonObject();
        response.add("posts", list);
        JsonObject meta = new JsonObject();
        meta.addProperty("page", page);
        meta.addProperty("total", found.size());
        ok(req, response, meta);
    }

    /** circle_id, user_id (a member), content and/or photo files → the post. */
    private static void createPost(Req req) throws IOException {
        Circle c = circles.get(req.param("circle_id"));
        String userId = req.param("user_id");
        if (c == null || !c.userIds.contains(userId)) {
            fail(req, c == null ? 404 : 403, c == null ? "circle not found" : "not a member of the circle");
            return;
        }
        List<String> urls = storePhotos(req, userId);
        String content = req.param("content") == null ? "" : req.param("content");
        if (content.isEmpty() && urls.isEmpty()) {
            fail(req, 400, "content or a photo is required");
            return;
        }
        Post p = post(c.id, userId, content);
        p.photoUrls.addAll(urls);
        JsonObject response = new JsonObject();
        response.add("post", postJson(p));
        ok(req, response, null);
    }

    private static void deletePost(Req req) throws IOException {
        Post p = posts.remove(req.param("post_id"));
        if (p == null) {
            fail(req, 404, "post not found");
            return;
        }
        comments.values().removeIf(c -> c.postId.equals(p.id));
        ok(req, new JsonObject(), null);
    }

    /** object_id, user_id → the like and the post; a user likes a post once. */
    private static void like(Req req) throws IOException {
        Post p = posts.get(req.param("object_id"));
        String userId = req.param("user_id");
        if (p == null || identity(userId) == null) {
            fail(req, 404, p == null ? "post not found" : "user not found");
            return;
        }
        if (!p.likes.add(userId)) {
            fail(req, 409, "already liked");
            return;
        }
        JsonObject like = new JsonObject();
        like.addProperty("id", id("l"));
        like.addProperty("object_id", p.id);
        like.addProperty("user_id", userId);
        JsonObject response = new JsonObject();
        response.add("like", like);
        response.add("post", postJson(p));
        ok(req, response, null);
    }

    // ---- comments ----

    private static JsonObject commentJson(Comment c) {
        JsonObject json = new JsonObject();
        json.addProperty("id", c.id);
        json.addProperty("object_id", c.postId);
        json.addProperty("content", c.content);
        json.addProperty("created_at", c.createdAt);
        json.add("user", userJson(c.userId));
        if (c.replyUserId != null) {
            json.add("reply_user", userJson(c.replyUserId));
        }
        return json;
    }

    private static void queryComments(Req req) throws IOException {
        JsonArray list = new JsonArray();
        for (Comment c : comments.values()) {
            if (c.postId.equals(req.param("object_id"))) {
                list.add(commentJson(c));
            }
        }
        JsonObject response = new JsonObject();
        response.add("comments", list);
        ok(req, response, null);
    }

    /** object_id, user_id, content (not empty), reply_user_id → the comment; the post counts it. */
    private static void createComment(Req req) throws IOException {
        Post p = posts.get(req.param("object_id"));
        String userId = req.param("user_id");
        if (p == null || identity(userId) == null || isEmpty(req.param("content"))) {
            fail(req, p == null ? 404 : 400, p == null ? "post not found" : "user and content are required");
            return;
        }
        Comment c = new Comment();
        c.id = id("m");
        c.postId = p.id;
        c.userId = userId;
        c.content = req.param("content");
        c.replyUserId = identity(req.param("reply_user_id")) != null ? req.param("reply_user_id") : null;
        c.createdAt = clock = Math.max(clock + 1000, System.currentTimeMillis());
        comments.put(c.id, c);
        p.commentCount++;
        JsonObject response = new JsonObject();
        response.add("comment", commentJson(c));
        ok(req, response, null);
    }

    // ---- photos ----

    /** The request's files, kept and served under PHOTO_URL, in the order sent. */
    private static List<String> storePhotos(Req req, String userId) {
        List<String> urls = new ArrayList<>();
        for (Req.Part part : req.files.values()) {
            if (part.data.length > 0) {
                String name = id("f") + (part.filename != null && part.filename.endsWith(".png") ? ".png" : ".jpg");
                photos.put(name, part);
                urls.add(PHOTO_URL + name);
            }
        }
        return urls;
    }

    /** user_id (or access_token) and a "photo" file → photo {id, url}. */
    private static void createPhoto(Req req, boolean byUser) throws IOException {
        String owner = byUser ? req.param("user_id") : req.param("access_token");
        if (byUser ? identity(owner) == null : isEmpty(owner)) {
            fail(req, 401, byUser ? "user not found" : "access_token is required");
            return;
        }
        List<String> urls = storePhotos(req, owner);
        if (urls.isEmpty()) {
            fail(req, 400, "photo is required");
            return;
        }
        JsonObject photo = new JsonObject();
        photo.addProperty("id", urls.get(0).substring(PHOTO_URL.length()));
        photo.addProperty("url", urls.get(0));
        JsonObject response = new JsonObject();
        response.add("photo", photo);
        ok(req, response, null);
    }

    /** An uploaded photo as sent; a seeded one a small PNG of a colour taken from its name. */
    private static void photoFile(Req req) throws IOException {
        String name = req.path.substring("/v2/photos/files/".length());
        Req.Part part;
        synchronized (SocialRoutes.class) {
            part = photos.get(name);
        }
        if (part != null) {
            req.send(200, part.type != null ? part.type : "image/jpeg", part.data);
        } else if (name.startsWith("seed_")) {
            req.send(200, "image/png", ContentRoutes.png(name.hashCode() & 0xffffff, 48, 48));
        } else {
            req.send(404, "text/plain", new byte[0]);
        }
    }

    // ---- replies ----

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static void ok(Req req, JsonObject response, JsonObject meta) throws IOException {
        JsonObject m = meta != null ? meta : new JsonObject();
        m.addProperty("status", "ok");
        m.addProperty("code", 200);
        JsonObject reply = new JsonObject();
        reply.add("meta", m);
        reply.add("response", response);
        req.json(200, reply);
    }

    private static void fail(Req req, int code, String message) throws IOException {
        JsonObject meta = new JsonObject();
        meta.addProperty("status", "fail");
        meta.addProperty("code", code);
        meta.addProperty("message", message);
        JsonObject reply = new JsonObject();
        reply.add("meta", meta);
        req.json(200, reply);
    }

    // ---- for tests ----

    public static synchronized Circle circleByName(String name) {
        for (Circle c : circles.values()) {
            if (c.name.equals(name)) {
                return c;
            }
        }
        return null;
    }

    public static synchronized List<Post> posts(String circleId) {
        List<Post> list = new ArrayList<>();
        for (Post p : posts.values()) {
            if (p.circleId.equals(circleId)) {
                list.add(p);
            }
        }
        return list;
    }

    public static synchronized Post post(String id) {
        return posts.get(id);
    }

    public static synchronized List<Comment> comments(String postId) {
        List<Comment> list = new ArrayList<>();
        for (Comment c : comments.values()) {
            if (c.postId.equals(postId)) {
                list.add(c);
            }
        }
        return list;
    }

    /** The social user id of an app user. */
    public static String userId(long appUserId) {
        return ImRoutes.identity(appUserId).imUserId;
    }

    /** A post written straight into the store (for tests that need a wall of a given size). */
    public static synchronized Post addPost(String circleId, long appUserId, String content, String... photoUrls) {
        Post p = post(circleId, userId(appUserId), content);
        p.photoUrls.addAll(Arrays.asList(photoUrls));
        return p;
    }
}
