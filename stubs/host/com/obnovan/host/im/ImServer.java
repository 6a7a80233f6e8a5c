// Stand-in for the IM server (im.dorrevex.com) and the social server's friends: clients' sessions and their event queues (long-polled), topics with their messages and history, friends and friend requests, system bulletins, the customer-service desk, blacklists, status updates, push settings and device ids.
package com.obnovan.host.im;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * All state sits behind this class's lock; a poll waits on it for its client's next event. Users
 * are clients of the Directory (the app's accounts under their IM identities). Failures throw
 * ImError with the HTTP-like code and message the reply carries.
 */
public final class ImServer {

    /** Who the IM users are: set by the route class that knows the app's accounts. */
    public interface Directory {
        /** As im.model.User.parseJSON reads it; null for an unknown client. */
        JsonObject user(String clientId);

        List<String> clients();

        String clientOf(long appUserId);
    }

    public static final class ImError extends Exception {
        public final int code;

        public ImError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static final class Topic {
        public final String id, name;
        public final Set<String> members = new LinkedHashSet<>();
        public final boolean isPrivate;
        public final List<JsonObject> messages = new ArrayList<>();
        final long createdAt;
        long updatedAt;

        Topic(String id, String name, boolean isPrivate) {
            this.id = id;
            this.name = name;
            this.isPrivate = isPrivate;
            createdAt = updatedAt = now();
        }
    }

    static final class Request {
        final String id, from, to;
        final long createdAt = now();

        Request(String id, String from, String to) {
            this.id = id;
            this.from = from;
            this.to = to;
        }
    }

    static final class DeskSession {
        final String id, client, group;
        final List<JsonObject> messages = new ArrayList<>();
        int questions;

        DeskSession(String id, String client, String group) {
            this.id = id;
            this.client = client;
            this.group = group;
        }
    }

    public static final String DESK_GROUP = "G1";
    static final String DESK_GROUP_NAME = "客服中心";
    static final String AGENT_ID = "agent_1";
    static final String AGENT_NAME = "客服小美";
    /** What the desk's agent answers to questions naming a topic. */
    private static final String[][] FAQ = {
            {"提现", "提现需先关注公众号并绑定微信，审核通过后1-3个工作日到账。"},
            {"充值", "充值未到账请提供订单号，我们会尽快为您核实。"},
            {"密码", "可以在登录页用手机验证码登录后重新设置密码。"},
    };

    private static Directory directory;
    private static final Map<String, String> sessions = new HashMap<>();
    private static final Map<String, List<JsonObject>> events = new HashMap<>();
    private static final Map<String, Long> seqs = new HashMap<>();
    private static final Set<String> welcomed = new LinkedHashSet<>();
    private static final Map<String, Topic> topics = new LinkedHashMap<>();
    private static final Map<String, String> privateTopics = new HashMap<>();
    private static final Map<String, Map<String, Boolean>> friends = new HashMap<>();
    private static final Map<String, Request> requests = new LinkedHashMap<>();
    private static final Map<String, DeskSession> desks = new HashMap<>();
    /** "client|topic" (topic "" = everywhere) → the clients it blocked there. */
    private static final Map<String, Set<String>> blacklists = new HashMap<>();
    private static final Map<String, Map<Integer, String>> pushSettings = new HashMap<>();
    private static final Map<String, String> deviceIds = new HashMap<>();
    private static int nextId;
    private static long lastTime;

    private ImServer() {
    }

    public static synchronized void setDirectory(Directory d) {
        directory = d;
    }

    /** Back to an empty server; polls waiting now end with 401. */
    public static synchronized void reset() {
        sessions.clear();
        events.clear();
        seqs.clear();
        welcomed.clear();
        topics.clear();
        privateTopics.clear();
        friends.clear();
        requests.clear();
        desks.clear();
        blacklists.clear();
        pushSettings.clear();
        deviceIds.clear();
        nextId = 0;
        ImServer.class.notifyAll();
    }

    /** Strictly increasing milliseconds, so messages keep their order. */
    static synchronized long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    private static String id(String prefix) {
        return prefix + (++nextId);
    }

    private static void known(String clientId) throws ImError {
        if (clientId == null || directory.user(clientId) == null) {
            throw new ImError(404, "unknown client " + clientId);
        }
    }

    public static synchronized String clientOf(long appUserId) {
        return directory.clientOf(appUserId);
    }

    public static synchronized JsonObject user(String clientId) {
        return directory.user(clientId);
    }

    public static synchronized List<String> clients() {
        return directory.clients();
    }

    // ---- sessions and events ----

    /** A new session for the client; its first one also gets the welcome bulletin. */
    public static synchronized String connect(String clientId) throws ImError {
        known(clientId);
        String session = UUID.randomUUID().toString();
        sessions.put(session, clientId);
        if (welcomed.add(clientId)) {
            bulletin(clientId, "欢迎来到小花鼠", "在这里结识新朋友，和好友畅聊吧！");
        }
        return session;
    }

    public static synchronized void disconnect(String session) {
        sessions.remove(session);
        ImServer.class.notifyAll();
    }

    public static synchronized boolean isOnline(String clientId) {
        return sessions.containsValue(clientId);
    }

    private static void checkSession(String clientId, String session) throws ImError {
        if (session == null || !clientId.equals(sessions.get(session))) {
            throw new ImError(401, "session expired");
        }
    }

    /** Queues an event for a client (delivered to its next poll, also when it connects later). */
    static void push(String clientId, String type, JsonObject data) {
        long seq = seqs.getOrDefault(clientId, 0L) + 1;
        seqs.put(clientId, seq);
        data.addProperty("seq", seq);
        data.addProperty("type", type);
        events.computeIfAbsent(clientId, k -> new ArrayList<>()).add(data);
        ImServer.class.notifyAll();
    }

    /**
     * The client's events after since, waiting up to waitMs for one. Events are kept (a client may
     * have more than one session, each with its own since).
     */
    public static synchronized JsonArray poll(String clientId, String session, long since, long waitMs) throws ImError {
        long end = System.currentTimeMillis() + waitMs;
        while (true) {
            checkSession(clientId, session);
            JsonArray array = new JsonArray();
            for (JsonObject e : events.getOrDefault(clientId, new ArrayList<>())) {
                if (e.get("seq").getAsLong() > since) {
                    array.add(e);
                }
            }
            if (array.size() > 0 || System.currentTimeMillis() >= end) {
                return array;
            }
            try {
                ImServer.class.wait(Math.max(1, end - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                return new JsonArray();
            }
        }
    }

    // ---- topics and messages ----

    public static synchronized Topic createTopic(String name, List<String> members) throws ImError {
        for (String m : members) {
            known(m);
        }
        Topic topic = new Topic(id("t"), name, false);
        topic.members.addAll(members);
        topics.put(topic.id, topic);
        return topic;
    }

    /** Adds clients to a topic; a topic id not seen before (e.g. a circle's) comes into being here. */
    public static synchronized Topic addClients(String topicId, List<String> clients) throws ImError {
        for (String m : clients) {
            known(m);
        }
        Topic topic = topics.get(topicId);
        if (topic == null) {
            topic = new Topic(topicId, topicId, false);
            topics.put(topicId, topic);
        } else if (topic.isPrivate) {
            throw new ImError(403, "私聊不能加入其他人");
        }
        topic.members.addAll(clients);
        topic.updatedAt = now();
        return topic;
    }

    /** The 1:1 topic of two clients, made on first use. */
    public static synchronized Topic privateTopic(String a, String b) throws ImError {
        known(a);
        known(b);
        if (a.equals(b)) {
            throw new ImError(400, "不能和自己聊天");
        }
        String key = a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
        String id = privateTopics.get(key);
        if (id == null) {
            Topic topic = new Topic(id("pt"), null, true);
            topic.members.add(a);
            topic.members.add(b);
            topics.put(topic.id, topic);
            privateTopics.put(key, topic.id);
            id = topic.id;
        }
        return topics.get(id);
    }

    public static synchronized Topic topic(String topicId) {
        return topics.get(topicId);
    }

    /**
     * Stores a message of a connected client and hands it to the topic's other members. A 1:1
     * message needs the two to be friends.
     */
    public static synchronized JsonObject send(String from, String session, String topicId, String msgId,
                                               String contentType, String wire, String fileType, String customData) throws ImError {
        checkSession(from, session);
        return store(from, topicId, msgId, contentType, wire, fileType, customData);
    }

    private static JsonObject store(String from, String topicId, String msgId, String contentType, String wire,
                                    String fileType, String customData) throws ImError {
        Topic topic = topics.get(topicId);
        if (topic == null) {
            throw new ImError(404, "没有这个话题");
        }
        if (!topic.members.contains(from)) {
            throw new ImError(403, "不在该话题中");
        }
        if (wire == null || wire.isEmpty() || !Arrays.asList("text", "binary").contains(contentType)) {
            throw new ImError(400, "消息为空");
        }
        if (topic.isPrivate) {
            for (String m : topic.members) {
                if (!m.equals(from) && !Boolean.TRUE.equals(friends.getOrDefault(from, new HashMap<>()).get(m))) {
                    throw new ImError(403, "对方还不是你的好友");
                }
            }
        }
        JsonObject m = new JsonObject();
        m.addProperty("msg_id", msgId == null || msgId.isEmpty() ? id("m") : msgId);
        m.addProperty("topic_id", topicId);
        m.addProperty("from", from);
        m.addProperty("content_type", contentType);
        m.addProperty("message", wire);
        if (fileType != null) {
            m.addProperty("fileType", fileType);
        }
        if (customData != null && !customData.isEmpty()) {
            m.add("customData", JsonParser.parseString(customData).getAsJsonObject());
        }
        m.addProperty("timestamp", now());
        topic.messages.add(m);
        topic.updatedAt = m.get("timestamp").getAsLong();
        for (String member : topic.members) {
            if (!member.equals(from) && !blocks(member, from, topicId)) {
                JsonObject event = m.deepCopy();
                if (topic.isPrivate) {
                    event.addProperty("to", member);
                }
                push(member, "message", event);
            }
        }
        return m;
    }

    /** As the other client's own device would send it (tests). */
    public static synchronized JsonObject sendAs(String from, String topicId, String contentType, String wire,
                                                 String fileType, String customData) throws ImError {
        return store(from, topicId, null, contentType, wire, fileType, customData);
    }

    /** Up to limit (0 = all) messages of the topic before the timestamp (0 = now), oldest first; members only. */
    public static synchronized List<JsonObject> history(String topicId, String me, int limit, long before) throws ImError {
        Topic topic = memberTopic(me, topicId);
        List<JsonObject> older = new ArrayList<>();
        for (JsonObject m : topic.messages) {
            if (before <= 0 || m.get("timestamp").getAsLong() < before) {
                older.add(m);
            }
        }
        int from = limit > 0 ? Math.max(0, older.size() - limit) : 0;
        return new ArrayList<>(older.subList(from, older.size()));
    }

    private static Topic memberTopic(String me, String topicId) throws ImError {
        Topic topic = topics.get(topicId);
        if (topic == null) {
            throw new ImError(404, "没有这个话题");
        }
        if (me == null || !topic.members.contains(me)) {
            throw new ImError(403, "不在该话题中");
        }
        return topic;
    }

    /** {all messages, those after (reversed: before) the message startId, or all when it is null}. */
    public static synchronized long[] counts(String me, String topicId, boolean reversed, String startId) throws ImError {
        Topic topic = memberTopic(me, topicId);
        int n = topic.messages.size(), at = -1;
        for (int i = 0; i < n; i++) {
            if (topic.messages.get(i).get("msg_id").getAsString().equals(startId)) {
                at = i;
            }
        }
        if (startId != null && at < 0) {
            throw new ImError(404, "没有这条消息");
        }
        return new long[]{n, startId == null ? n : reversed ? at : n - at - 1};
    }

    /** A member removes the topic; with notify the others hear "topic_removed". */
    public static synchronized void removeTopic(String me, String topicId, boolean notify, String customData) throws ImError {
        Topic topic = memberTopic(me, topicId);
        topics.remove(topicId);
        privateTopics.values().remove(topicId);
        for (String m : notify ? topic.members : Collections.<String>emptySet()) {
            if (!m.equals(me)) {
                JsonObject event = new JsonObject();
                event.addProperty("topic_id", topicId);
                event.addProperty("from", me);
                if (customData != null) {
                    event.add("customData", JsonParser.parseString(customData));
                }
                push(m, "topic_removed", event);
            }
        }
    }

    /** A connected member's status reaches the topic's other members (those not blocking it) as "status_update". */
    public static synchronized void status(String from, String session, String destination, String deviceId, String topicId) throws ImError {
        checkSession(from, session);
        if (!("ANIM/" + from + "/" + topicId).equals(destination)) {
            throw new ImError(400, "bad destination");
        }
        for (String m : memberTopic(from, topicId).members) {
            if (!m.equals(from) && !blocks(m, from, topicId)) {
                JsonObject event = new JsonObject();
                event.addProperty("from", from);
                event.addProperty("topic_id", topicId);
                event.addProperty("device_id", deviceId);
                event.addProperty("timestamp", now());
                push(m, "status_update", event);
            }
        }
    }

    // ---- blacklists ----

    private static Set<String> blacklist(String me, String topicId) throws ImError {
        known(me);
        if (topicId != null && !topics.containsKey(topicId)) {
            throw new ImError(404, "没有这个话题");
        }
        return blacklists.computeIfAbsent(me + "|" + (topicId == null ? "" : topicId), k -> new LinkedHashSet<>());
    }

    private static boolean blocks(String member, String from, String topicId) {
        return blacklists.getOrDefault(member + "|", Collections.emptySet()).contains(from)
                || blacklists.getOrDefault(member + "|" + topicId, Collections.emptySet()).contains(from);
    }

    public static synchronized void block(String me, String topicId, String target) throws ImError {
        Set<String> list = blacklist(me, topicId);
        known(target);
        if (me.equals(target)) {
            throw new ImError(400, "不能屏蔽自己");
        }
        if (!list.add(target)) {
            throw new ImError(409, "已在黑名单中");
        }
    }

    public static synchronized void unblock(String me, String topicId, String target) throws ImError {
        if (!blacklist(me, topicId).remove(target)) {
            throw new ImError(404, "不在黑名单中");
        }
    }

    public static synchronized List<String> blocked(String me, String topicId) throws ImError {
        return new ArrayList<>(blacklist(me, topicId));
    }

    // ---- push settings and device ids ----

    /** Types 1, 2, 3 and 6 hold true/false, 4 and 5 a comma-joined topic list. */
    public static synchronized void pushSetting(String clientId, int type, String value) throws ImError {
        known(clientId);
        boolean flag = type == 1 || type == 2 || type == 3 || type == 6;
        if (!flag && type != 4 && type != 5 || flag && !"true".equals(value) && !"false".equals(value)) {
            throw new ImError(400, "bad setting");
        }
        pushSettings.computeIfAbsent(clientId, k -> new HashMap<>()).put(type, value == null ? "" : value);
    }

    public static synchronized Map<Integer, String> pushSettings(String clientId) {
        return new HashMap<>(pushSettings.getOrDefault(clientId, Collections.emptyMap()));
    }

    public static synchronized void reportDeviceId(String clientId, String deviceId) throws ImError {
        known(clientId);
        if (deviceId == null || deviceId.isEmpty()) {
            throw new ImError(400, "device_id missing");
        }
        deviceIds.put(clientId, deviceId);
    }

    public static synchronized String deviceId(String clientId) {
        return deviceIds.get(clientId);
    }

    // ---- friends ----

    /** client → target → mutual (false: asked, not answered). */
    public static synchronized Map<String, Boolean> friends(String clientId) {
        return new LinkedHashMap<>(friends.getOrDefault(clientId, new LinkedHashMap<>()));
    }

    private static void setFriend(String a, String b, boolean mutual) {
        friends.computeIfAbsent(a, k -> new LinkedHashMap<>()).put(b, mutual);
    }

    /** Asks to; if to had asked from already, both are friends at once (returns true). */
    public static synchronized boolean requestFriend(String from, String to) throws ImError {
        known(from);
        known(to);
        if (from.equals(to)) {
            throw new ImError(400, "不能添加自己为好友");
        }
        if (Boolean.TRUE.equals(friends(from).get(to))) {
            throw new ImError(409, "你们已经是好友了");
        }
        for (Request r : requests.values()) {
            if (r.from.equals(from) && r.to.equals(to)) {
                throw new ImError(409, "已发送过好友请求，请等待对方同意");
            }
            if (r.from.equals(to) && r.to.equals(from)) {
                approve(from, r.id);
                return true;
            }
        }
        Request request = new Request(id("r"), from, to);
        requests.put(request.id, request);
        setFriend(from, to, false);
        JsonObject event = new JsonObject();
        event.addProperty("request_id", request.id);
        event.add("from", directory.user(from));
        push(to, "friend_request", event);
        return false;
    }

    public static synchronized List<JsonObject> requestsTo(String clientId) {
        List<JsonObject> list = new ArrayList<>();
        for (Request r : requests.values()) {
            if (r.to.equals(clientId)) {
                JsonObject item = new JsonObject();
                item.addProperty("id", r.id);
                item.add("from", directory.user(r.from));
                item.addProperty("created_at", r.createdAt);
                list.add(item);
            }
        }
        return list;
    }

    private static Request ownRequest(String me, String requestId) throws ImError {
        Request r = requests.get(requestId);
        if (r == null || !r.to.equals(me)) {
            throw new ImError(404, "好友请求不存在");
        }
        return r;
    }

    private static String nameOf(String clientId) {
        JsonObject user = directory.user(clientId);
        return user == null || user.get("firstName") == null || user.get("firstName").isJsonNull()
                ? clientId : user.get("firstName").getAsString();
    }

    public static synchronized void approve(String me, String requestId) throws ImError {
        Request r = ownRequest(me, requestId);
        requests.remove(requestId);
        setFriend(r.from, me, true);
        setFriend(me, r.from, true);
        JsonObject event = new JsonObject();
        event.add("user", directory.user(me));
        push(r.from, "friend_added", event);
        bulletin(r.from, "好友请求已通过", nameOf(me) + " 接受了你的好友请求");
    }

    public static synchronized void reject(String me, String requestId) throws ImError {
        Request r = ownRequest(me, requestId);
        requests.remove(requestId);
        friends.getOrDefault(r.from, new HashMap<>()).remove(me);
        bulletin(r.from, "好友请求被拒绝", nameOf(me) + " 拒绝了你的好友请求");
    }

    /** Ends a friendship from a's side (tests); b hears friend_removed. */
    public static synchronized void unfriend(String a, String b) {
        friends.getOrDefault(a, new HashMap<>()).remove(b);
        friends.getOrDefault(b, new HashMap<>()).remove(a);
        JsonObject event = new JsonObject();
        event.add("user", directory.user(a));
        push(b, "friend_removed", event);
    }

    // ---- bulletins ----

    public static synchronized void bulletin(String clientId, String title, String content) {
        JsonObject b = new JsonObject();
        b.addProperty("id", id("b"));
        b.addProperty("title", title);
        b.addProperty("content", content);
        b.addProperty("timestamp", now());
        push(clientId, "bulletin", b);
    }

    // ---- the service desk ----

    public static synchronized JsonArray deskGroups() {
        JsonObject group = new JsonObject();
        group.addProperty("id", DESK_GROUP);
        group.addProperty("name", DESK_GROUP_NAME);
        JsonArray tags = new JsonArray();
        for (String[] faq : FAQ) {
            tags.add(faq[0]);
        }
        group.add("tags", tags);
        JsonArray groups = new JsonArray();
        groups.add(group);
        return groups;
    }

    private static DeskSession desk(String client, String group) throws ImError {
        known(client);
        if (!DESK_GROUP.equals(group)) {
            throw new ImError(404, "没有这个客服组");
        }
        return desks.get(client + "|" + group);
    }

    private static JsonObject deskMessage(DeskSession s, String accountId, String accountName, String type, String text, String data) {
        JsonObject m = new JsonObject();
        long t = now();
        m.addProperty("msg_id", s.group + ":" + t + ":" + accountId);
        m.addProperty("group_id", s.group);
        m.addProperty("session_id", s.id);
        m.addProperty("account_id", accountId);
        m.addProperty("account_name", accountName);
        m.addProperty("type", type);
        if (text != null) {
            m.addProperty("message", text);
        }
        if (data != null) {
            m.addProperty("data", data);
        }
        m.addProperty("timestamp", t);
        s.messages.add(m);
        return m;
    }

    /** The client's session with the group; a new one gets the agent and a greeting. */
    public static synchronized JsonObject deskSession(String client, String group) throws ImError {
        DeskSession s = desk(client, group);
        if (s == null) {
            s = new DeskSession(id("ds"), client, group);
            desks.put(client + "|" + group, s);
            JsonObject added = new JsonObject();
            added.addProperty("group_id", group);
            added.addProperty("session_id", s.id);
            added.addProperty("account_id", AGENT_ID);
            added.addProperty("account_name", AGENT_NAME);
            added.addProperty("timestamp", now());
            push(client, "desk_account_added", added);
            push(client, "desk_message", deskMessage(s, AGENT_ID, AGENT_NAME, "text", "您好，我是" + AGENT_NAME + "，请问有什么可以帮您？", null).deepCopy());
        }
        JsonObject session = new JsonObject();
        session.addProperty("id", s.id);
        session.addProperty("group_id", group);
        session.addProperty("account_id", AGENT_ID);
        session.addProperty("account_name", AGENT_NAME);
        return session;
    }

    /** Keeps the customer's message and has the agent answer it; returns the message's time. */
    public static synchronized long deskSend(String client, String group, String type, String text, String data) throws ImError {
        DeskSession s = desk(client, group);
        if (s == null) {
            throw new ImError(400, "请先接入客服");
        }
        boolean image = "image".equals(type);
        if (image ? data == null || data.isEmpty() : text == null || text.trim().isEmpty()) {
            throw new ImError(400, "消息为空");
        }
        long t = deskMessage(s, client, nameOf(client), image ? "image" : "text", image ? null : text, image ? data : null)
                .get("timestamp").getAsLong();
        String answer = null;
        if (image) {
            answer = "图片已收到，我们会尽快查看。";
        } else {
            for (String[] faq : FAQ) {
                if (text.contains(faq[0])) {
                    answer = faq[1];
                }
            }
            s.questions++;
            if (answer == null) {
                answer = "已收到您的第" + s.questions + "个问题：“" + text + "”，客服会尽快回复您。";
            }
        }
        push(client, "desk_message", deskMessage(s, AGENT_ID, AGENT_NAME, "text", answer, null).deepCopy());
        return t;
    }

    public static synchronized List<JsonObject> deskHistory(String client, String group, int limit, long before) throws ImError {
        DeskSession s = desk(client, group);
        List<JsonObject> older = new ArrayList<>();
        for (JsonObject m : s == null ? new ArrayList<JsonObject>() : s.messages) {
            if (before <= 0 || m.get("timestamp").getAsLong() < before) {
                older.add(m);
            }
        }
        int from = limit > 0 ? Math.max(0, older.size() - limit) : 0;
        return new ArrayList<>(older.subList(from, older.size()));
    }

    /** The messages of the client's desk session (tests). */
    public static synchronized List<JsonObject> deskMessages(String client) {
        DeskSession s = desks.get(client + "|" + DESK_GROUP);
        return s == null ? new ArrayList<>() : new ArrayList<>(s.messages);
    }
}
