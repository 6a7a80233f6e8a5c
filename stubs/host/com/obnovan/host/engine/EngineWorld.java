// Stand-in for the native "community" library's server side: one in-memory community (accounts, hall, rooms, games) and the engine thread that delivers its events.
package com.obnovan.host.engine;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The community the capi shadows work on. Every call of a shadow takes LOCK; events are queued with
 * emit() and delivered, one after another, on the single engine thread, to the callback the handle
 * has when the event's turn comes (none: the event is dropped).
 */
public final class EngineWorld {

    public static final Object LOCK = new Object();
    public static final String IMG = "https://img.service.example/";

    static final int USER = 1, HALL = 2, ROOM = 3, GAME = 4, EQUIP = 5, AVOID = 6;

    /** A registered user. */
    public static class Account {
        public long id;
        public String phone;
        public String password = "";
        public String token;
        public String nickname;
        public int gender;//0 男 1 女
        public String headImg;
        public String signature = "";
        public String birthday = "";
        public String home = "";
        public String location = "";
        public String interest = "";
        public String work = "";
        public int age;
        public long coin;
        public long diamond;
        public long voucher;
        public long coupon;
        public int nobility;
        /** Third-party identity "type:account", null when none. */
        public String thirdParty;
    }

    /** A room member (level 10) or applicant (level 1); rule 40 成员, 50 管理员, 95 副族长. */
    public static class Member {
        public long user;
        public String date;
        public int level;
        public int rule;
    }

    /** A room guest (嘉宾), level 10. */
    public static class Guest {
        public long user;
        public String date;
        public int level = 10;
    }

    /** A black-list entry: kick_type 1 muted, 2 kicked out; until in seconds. */
    public static class Black {
        public long user;
        public int kickType;
        public long until;
        /** When it was done, in seconds. */
        public long time;
    }

    /** A room with its live state. id and room are the same number. */
    public static class Room {
        public int number;
        public int category;
        public String name;
        public String image;
        public String topic;
        public int hotBase;
        public long owner;
        public String password = "";
        public String welcome = "";
        public String filterWord = "";
        public int silent;
        /** Mic mode: 0 管理 (managers put users up), 1 排麦 (queue), 2 自由 (free mics only); micTime in s. */
        public int micMode = 1;
        public int micTime = 300;
        /** User on each of the 3 mics, 0 = free; micSince = ms he went up. */
        public final long[] mics = new long[3];
        public final long[] micSince = new long[3];
        /** Users in the room, in entry order: user id -> room handle (0 for a seeded occupant). */
        public final LinkedHashMap<Long, Long> present = new LinkedHashMap<>();
        public final LinkedHashMap<Long, Member> members = new LinkedHashMap<>();
        public final LinkedHashMap<Long, Guest> guests = new LinkedHashMap<>();
        public final LinkedHashMap<Long, Black> black = new LinkedHashMap<>();
        public final List<Long> micOrder = new ArrayList<>();
        /** Temporary managers (临管). */
        public final Set<Long> temp = new LinkedHashSet<>();
        /** Users who keep this room as a favorite. */
        public final Set<Long> favorites = new LinkedHashSet<>();
        public final Map<Integer, Integer> gameState = new HashMap<>();

        public int hot() {
            return hotBase + present.size();
        }

        /** The user's rule in this room: 100 族长, 95/50/40 by membership, 30 嘉宾, 20 临管, 0. */
        public int rule(long user) {
            if (user == owner) {
                return 100;
            }
            Member m = members.get(user);
            if (m != null && m.level == 10) {
                return m.rule;
            }
            if (guests.containsKey(user)) {
                return 30;
            }
            if (temp.contains(user)) {
                return 20;
            }
            return 0;
        }

        public int micOf(long user) {
            for (int i = 0; i < mics.length; i++) {
                if (mics[i] == user && user != 0) {
                    return i;
                }
            }
            return -1;
        }
    }

    /** A goods (gift) of the catalogue: currency 1 金币, 10 钻石; quality 0 can be sent in combos. */
    public static class Goods {
        public int id;
        public int category;
        public int index;
        public int quality;
        public int currency;
        public int price;
        public String name;
        public String desc;
        public String unit;
    }

    /** The avoid-number game of one room. state: 0 waiting for a presenter, 1 presenter sets the
     *  number, 2 betting, 3 showdown (dare to choose), 4 dare running. */
    public static class AvoidGame {
        public int state;
        public long presenter;
        public int number;
        public int bonus;
        public final LinkedHashMap<Long, Integer> bets = new LinkedHashMap<>();
        public long winner;
        public long loser;
        public String options = "[]";
        public String title = "";
        public String detail = "";
        public int like;
        public int unlike;
    }

    /** An allocated engine object (user, hall, room, game, equip or avoid-number game). */
    static class Handle {
        final long id;
        final int kind;
        Object callback;
        /** USER: signed-in user id, 0 = signed out. */
        long user;
        /** HALL/ROOM/GAME/EQUIP: the user handle it was opened with; AVOID: its game handle. */
        long owner;
        /** ROOM: the room joined, 0 = none. */
        int room;
        /** ROOM: the password given to open, used by join when it gets none. */
        String password = "";
        boolean open;

        Handle(long id, int kind) {
            this.id = id;
            this.kind = kind;
        }
    }

    static class Event {
        final int type;
        final String data;

        Event(int type, String data) {
            this.type = type;
            this.data = data;
        }
    }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    static boolean inited;
    static int logLevel;
    static final Random random = new Random();
    static final Map<Long, Handle> handles = new HashMap<>();
    static final Map<Long, Event> events = new HashMap<>();
    static final LinkedHashMap<Long, Account> accounts = new LinkedHashMap<>();
    static final Map<String, String> codes = new HashMap<>();
    static final LinkedHashMap<Integer, String[]> categories = new LinkedHashMap<>();
    static final LinkedHashMap<Integer, Room> rooms = new LinkedHashMap<>();
    static final LinkedHashMap<Integer, String> goodsCategories = new LinkedHashMap<>();
    static final LinkedHashMap<Integer, Goods> goods = new LinkedHashMap<>();
    /** The super track (超级跑道): big gifts and bugles of the whole community, newest first. */
    static final List<JsonObject> track = new ArrayList<>();
    static final Map<Integer, AvoidGame> games = new HashMap<>();
    static long nextHandle;
    static long nextEvent;
    static long nextUserId;

    private static ExecutorService engine;
    private static AtomicInteger pending = new AtomicInteger();

    static {
        reset();
    }

    private EngineWorld() {
    }

    /** Drops every handle, event and change, and seeds the demo community again. */
    public static void reset() {
        synchronized (LOCK) {
            if (engine != null) {
                engine.shutdownNow();
            }
            engine = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "community-engine");
                t.setDaemon(true);
                return t;
            });
            pending = new AtomicInteger();
            inited = false;
            logLevel = 0;
            handles.clear();
            events.clear();
            accounts.clear();
            codes.clear();
            categories.clear();
            rooms.clear();
            goodsCategories.clear();
            goods.clear();
            track.clear();
            games.clear();
            nextHandle = 1;
            nextEvent = 1;
            nextUserId = 10100;
            seed();
        }
    }

    // ---- seed ----

    private static void seed() {
        account(10001, "13800000001", "123456", "小花鼠", 1, "爱唱歌的小花鼠", "北京", "北京", "唱歌、旅行", "学生", 20, 500, 1000);
        account(10002, "13800000002", "654321", "大橘猫", 0, "今天也要开心", "上海", "杭州", "游戏", "设计师", 24, 100, 200);
        account(10003, "13800000003", "123456", "星星", 1, "一闪一闪亮晶晶", "广州", "广州", "跳舞", "", 19, 50, 80);
        account(10004, "13800000004", "123456", "阿杰", 0, "麦上见", "成都", "成都", "篮球", "程序员", 27, 300, 500);
        account(10005, "13800000005", "123456", "月亮湾", 1, "", "重庆", "重庆", "电影", "", 22, 20, 30);
        account(10006, "13800000006", "123456", "麦霸小王", 0, "K歌之王", "武汉", "武汉", "唱歌", "歌手", 25, 800, 2000);
        accounts.get(10002L).thirdParty = "1:wx_openid_10002";
        accounts.get(10006L).nobility = 3;

        categories.put(1, new String[]{"热门", IMG + "category_hot.png"});
        categories.put(2, new String[]{"交友", IMG + "category_friends.png"});
        categories.put(3, new String[]{"唱歌", IMG + "category_sing.png"});
        categories.put(4, new String[]{"游戏", IMG + "category_game.png"});
        categories.put(5, new String[]{"家族", IMG + "category_family.png"});

        room(80001, 2, "午夜心动", "深夜聊天，等你来", 320, 10003);
        room(80002, 2, "甜蜜树洞", "说出你的小秘密", 180, 10005);
        room(80003, 2, "交个朋友吧", "新人报到处", 95, 10004);
        room(80004, 2, "星空下的约定", "看星星聊人生", 60, 10003);
        room(80005, 3, "麦霸集中营", "排麦唱歌", 450, 10006);
        room(80006, 3, "情歌对唱", "男女对唱", 210, 10004);
        room(80007, 3, "民谣小酒馆", "一把吉他一首歌", 120, 10005);
        room(80008, 3, "K歌之王", "唱歌比赛", 88, 10006);
        room(80009, 4, "逃避数字", "猜数字真心话大冒险", 260, 10002);
        room(80010, 4, "谁是卧底", "找出卧底", 140, 10004);
        room(80011, 4, "真心话大冒险", "敢不敢", 75, 10003);
        room(80012, 5, "小花鼠家族", "欢迎加入小花鼠家族", 300, 10001);
        room(80013, 5, "橘猫家族", "撸猫聊天", 150, 10002);
        room(80014, 5, "星辰家族", "星辰大海", 130, 10003);
        room(80015, 5, "青春家族", "青春不散场", 90, 10004);
        room(80016, 5, "音乐家族", "音乐无国界", 70, 10006);
        room(80017, 5, "快乐家族", "每天都快乐", 40, 10005);

        // occupants, mics, members, guests of the demo rooms
        occupy(80001, 10004, 0);
        occupy(80005, 10006, 0);
        occupy(80005, 10005, 1);
        occupy(80009, 10002, 0);
        occupy(80012, 10003, 0);
        Room family = rooms.get(80012);
        family.welcome = "欢迎来到小花鼠家族，喜欢就加入我们吧！";
        member(family, 10003, 50, 10);
        member(family, 10004, 40, 10);
        member(family, 10005, 40, 1);
        guest(family, 10006);
        family.favorites.add(10002L);
        Room cat = rooms.get(80013);
        member(cat, 10001, 40, 10);
        guest(cat, 10004);
        cat.favorites.add(10001L);
        rooms.get(80005).favorites.add(10001L);
        rooms.get(80005).welcome = "欢迎来到麦霸集中营，排麦请扣1";

        goodsCategories.put(1, "礼物");
        goodsCategories.put(2, "豪华");
        goods(1, 1, 0, 10, 1, "玫瑰", "送你一朵小红花", "朵");
        goods(2, 1, 0, 10, 5, "棒棒糖", "甜甜的", "个");
        goods(3, 1, 0, 10, 10, "么么哒", "亲一个", "个");
        goods(4, 1, 0, 1, 100, "金币鼠", "招财小鼠", "只");
        goods(5, 1, 1, 10, 520, "跑车", "带你去兜风", "辆");
        goods(6, 2, 2, 10, 1314, "城堡", "一生一世", "座");
        goods(7, 2, 2, 10, 3344, "游艇", "生生世世", "艘");
        goods(8, 2, 2, 10, 9999, "火箭", "冲上云霄", "支");
    }

    private static void goods(int id, int category, int quality, int currency, int price, String name,
                              String desc, String unit) {
        Goods g = new Goods();
        g.id = id;
        g.category = category;
        int index = 0;
        for (Goods x : goods.values()) {
            if (x.category == category) {
                index++;
            }
        }
        g.index = index;
        g.quality = quality;
        g.currency = currency;
        g.price = price;
        g.name = name;
        g.desc = desc;
        g.unit = unit;
        goods.put(id, g);
    }

    private static void account(long id, String phone, String password, String nickname, int gender,
                                String signature, String home, String location, String interest,
                                String work, int age, long coin, long diamond) {
        Account a = new Account();
        a.id = id;
        a.phone = phone;
        a.password = password;
        a.token = "tk" + id + "x" + Long.toHexString(id * 7919L);
        a.nickname = nickname;
        a.gender = gender;
        a.headImg = IMG + "head_" + id + ".png";
        a.signature = signature;
        a.home = home;
        a.location = location;
        a.interest = interest;
        a.work = work;
        a.age = age;
        a.coin = coin;
        a.diamond = diamond;
        a.voucher = 0;
        a.coupon = 0;
        accounts.put(id, a);
    }

    private static void room(int number, int category, String name, String topic, int hot, long owner) {
        Room r = new Room();
        r.number = number;
        r.category = category;
        r.name = name;
        r.topic = topic;
        r.hotBase = hot;
        r.owner = owner;
        r.image = IMG + "room_" + number + ".png";
        r.welcome = "欢迎来到" + name;
        rooms.put(number, r);
    }

    private static void occupy(int number, long user, int mic) {
        Room r = rooms.get(number);
        r.present.put(user, 0L);
        if (mic >= 0) {
            r.mics[mic] = user;
            r.micSince[mic] = System.currentTimeMillis();
        }
    }

    private static void member(Room r, long user, int rule, int level) {
        Member m = new Member();
        m.user = user;
        m.rule = rule;
        m.level = level;
        m.date = "2017-06-01";
        r.members.put(user, m);
    }

    private static void guest(Room r, long user) {
        Guest g = new Guest();
        g.user = user;
        g.date = "2017-06-01";
        r.guests.put(user, g);
    }

    // ---- API for tests, the start harness and the HTTP stand-in ----

    /** Waits until every queued event has been handed to its callback (10 s at most). */
    public static void awaitIdle() {
        if ("community-engine".equals(Thread.currentThread().getName())) {
            return;
        }
        AtomicInteger p;
        synchronized (LOCK) {
            p = pending;
        }
        long end = System.currentTimeMillis() + 10000;
        synchronized (p) {
            while (p.get() > 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new IllegalStateException("engine still busy: " + p.get() + " events");
                }
                try {
                    p.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** The last verification code sent to this phone (what the user reads in the SMS), or null. */
    public static String lastCode(String phone) {
        synchronized (LOCK) {
            return codes.get(phone);
        }
    }

    /** True when token is the current login token of that user. */
    public static boolean checkToken(long userId, String token) {
        synchronized (LOCK) {
            Account a = accounts.get(userId);
            return a != null && token != null && token.equals(a.token);
        }
    }

    /** The account with that id (live object: read under LOCK when other threads may write), or null. */
    public static Account account(long userId) {
        synchronized (LOCK) {
            return accounts.get(userId);
        }
    }

    /** The account registered with that phone, or null. */
    public static Account accountByPhone(String phone) {
        synchronized (LOCK) {
            for (Account a : accounts.values()) {
                if (phone != null && phone.equals(a.phone)) {
                    return a;
                }
            }
            return null;
        }
    }

    /** The room with that number (live object), or null. */
    public static Room room(int number) {
        synchronized (LOCK) {
            return rooms.get(number);
        }
    }

    /** The gift with that id (live object), or null. */
    public static Goods goods(int id) {
        synchronized (LOCK) {
            return goods.get(id);
        }
    }

    /** Numbers of every room, in seed order. */
    public static List<Integer> roomNumbers() {
        synchronized (LOCK) {
            return new ArrayList<>(rooms.keySet());
        }
    }

    /** Ids of every account, in registration order. */
    public static List<Long> accountIds() {
        synchronized (LOCK) {
            return new ArrayList<>(accounts.keySet());
        }
    }

    /** A new family room (category 5 家族) owned by owner, numbered after the highest; for the create-family page. */
    public static Room createRoom(long owner, String name, String topic) {
        synchronized (LOCK) {
            int number = 80001;
            for (int n : rooms.keySet()) {
                number = Math.max(number, n + 1);
            }
            room(number, 5, name, topic, 0, owner);
            return rooms.get(number);
        }
    }

    /** The signed-in user of a user handle, 0 when none. */
    public static long userOf(long userHandle) {
        synchronized (LOCK) {
            Handle h = handles.get(userHandle);
            return h != null && h.kind == USER ? h.user : 0;
        }
    }

    /** Adds n (may be negative) diamonds to the user and sends event 12 to his user handles. */
    public static void addDiamond(long userId, int n) {
        synchronized (LOCK) {
            Account a = accounts.get(userId);
            if (a == null) {
                throw new IllegalArgumentException("no user " + userId);
            }
            a.diamond += n;
            moneyChanged(a);
        }
    }

    /** Adds n (may be negative) coins to the user and sends event 12 to his user handles. */
    public static void addCoin(long userId, int n) {
        synchronized (LOCK) {
            Account a = accounts.get(userId);
            if (a == null) {
                throw new IllegalArgumentException("no user " + userId);
            }
            a.coin += n;
            moneyChanged(a);
        }
    }

    /** True once Community.init was accepted. */
    public static boolean isInitialized() {
        synchronized (LOCK) {
            return inited;
        }
    }

    // ---- engine internals used by the shadows (call with LOCK held) ----

    static long alloc(int kind) {
        long id = nextHandle++;
        handles.put(id, new Handle(id, kind));
        return id;
    }

    static Handle handle(long id, int kind) {
        Handle h = handles.get(id);
        return h != null && h.kind == kind ? h : null;
    }

    /** The signed-in account of a user handle, or null. */
    static Account signedIn(long userHandle) {
        Handle h = handle(userHandle, USER);
        return h == null || h.user == 0 ? null : accounts.get(h.user);
    }

    static void moneyChanged(Account a) {
        for (Handle h : handles.values()) {
            if (h.kind == USER && h.user == a.id) {
                emit(h.id, 12, moneyJson(a));
            }
        }
    }

    /** Queues event (type, json) for the handle's callback. */
    static void emit(final long handle, int type, String data) {
        final long id = nextEvent++;
        events.put(id, new Event(type, data));
        if (logLevel >= 2) {
            System.out.println("[community] event " + id + " handle " + handle + " type " + type + " " + data);
        }
        final AtomicInteger p = pending;
        p.incrementAndGet();
        engine.execute(() -> {
            try {
                deliver(handle, id);
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                synchronized (p) {
                    if (p.decrementAndGet() == 0) {
                        p.notifyAll();
                    }
                }
            }
        });
    }

    private static void deliver(long handle, long id) throws Exception {
        Object cb;
        synchronized (LOCK) {
            Handle h = handles.get(handle);
            cb = h == null ? null : h.callback;
            if (cb == null) {
                events.remove(id);
                return;
            }
        }
        if (cb instanceof com.obnovan.mouse.capi.CallBack.UserEventCallBack) {
            ((com.obnovan.mouse.capi.CallBack.UserEventCallBack) cb).onUserEvent(handle, id);
        } else if (cb instanceof com.obnovan.mouse.capi.CallBack.HallEventCallBack) {
            ((com.obnovan.mouse.capi.CallBack.HallEventCallBack) cb).onHallEvent(handle, id);
        } else if (cb instanceof com.obnovan.mouse.capi.CallBack.RoomEventCallBack) {
            ((com.obnovan.mouse.capi.CallBack.RoomEventCallBack) cb).onRoomEvent(handle, id);
        } else if (cb instanceof com.obnovan.mouse.capi.CallBack.RoomGameEventCallBack) {
            ((com.obnovan.mouse.capi.CallBack.RoomGameEventCallBack) cb).onRoomGameEvent(handle, id);
        } else if (cb instanceof com.obnovan.mouse.capi.CallBack.EquipEventCallBack) {
            ((com.obnovan.mouse.capi.CallBack.EquipEventCallBack) cb).onEquipEvent(handle, id);
        }
    }

    // ---- json ----

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            String k = (String) kv[i];
            if (v instanceof JsonElement) {
                o.add(k, (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty(k, (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty(k, (Boolean) v);
            } else {
                o.addProperty(k, v == null ? "" : v.toString());
            }
        }
        return o;
    }

    static String json(JsonElement e) {
        return GSON.toJson(e);
    }

    /** EVENT_TYPE_USER_INFO: AT_CAPI_UserInfo plus signature. */
    static String userInfoJson(Account a) {
        JsonArray file = new JsonArray();
        for (Room r : rooms.values()) {
            if (r.favorites.contains(a.id)) {
                file.add(obj("collectType", 1, "roomId", r.number));
            }
        }
        return json(obj("meixi", a.id, "nickname", a.nickname, "diamond", a.diamond, "voucher", a.voucher,
                "coupon", a.coupon, "coin", a.coin, "headImg", a.headImg, "gender", a.gender, "age", a.age,
                "duration", 0, "advantage", 0, "file", file, "signature", a.signature));
    }

    /** UserMoney: {diamond,voucher,coupon,coin}. */
    static String moneyJson(Account a) {
        return json(obj("diamond", a.diamond, "voucher", a.voucher, "coupon", a.coupon, "coin", a.coin));
    }

    /** RoomList.Rooms: {id,room,name,image,hot,topic}. */
    static JsonObject roomJson(Room r) {
        return obj("id", r.number, "room", r.number, "name", r.name, "image", r.image, "hot", r.hot(), "topic", r.topic);
    }

    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    static String newCode() {
        return String.format("%06d", random.nextInt(1000000));
    }

    static String newToken() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(System.nanoTime());
    }

    // ---- filling and reading the app's bean objects by their field names (as the JNI does) ----

    static void put(Object target, String field, Object value) {
        try {
            Field f = field(target.getClass(), field);
            if (f == null) {
                return;
            }
            f.setAccessible(true);
            Class<?> t = f.getType();
            if (t == int.class || t == Integer.class) {
                f.set(target, ((Number) value).intValue());
            } else if (t == long.class || t == Long.class) {
                f.set(target, ((Number) value).longValue());
            } else {
                f.set(target, value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object get(Object target, String field) {
        try {
            Field f = field(target.getClass(), field);
            if (f == null) {
                return null;
            }
            f.setAccessible(true);
            return f.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static String str(Object target, String field) {
        Object v = get(target, field);
        return v == null ? "" : v.toString();
    }

    private static Field field(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }
}
