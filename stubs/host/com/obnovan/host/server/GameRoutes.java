// Stand-in for the app's HTTP backend: the avoid-number game's dares (/game/adventure/list).
package com.obnovan.host.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** Dares (大冒险) for the loser of a round, picked at random from a fixed pool. */
final class GameRoutes {

    static final String[][] DARES = {
            {"真心话：初恋", "说出你的初恋是谁\\n以及在一起多久"},
            {"唱一首歌", "上麦清唱一首歌\\n不少于30秒"},
            {"学猫叫", "对着麦克风学三声猫叫"},
            {"夸夸主持人", "用三个成语夸奖主持人"},
            {"讲个笑话", "讲一个笑话，大家没笑就重讲"},
            {"绕口令", "快速说三遍：四是四，十是十"},
            {"模仿秀", "模仿一位明星说一段话"},
            {"表白", "向房间里的一位朋友表白"},
    };
    private static final Random random = new Random();

    private GameRoutes() {
    }

    static void register() {
        BackendServer.route("GET", null, "/game/adventure/list", GameRoutes::list);
    }

    /** count=n (1..8, default 4) of the signed-in user → [{id,title,detail}], n different dares. */
    private static void list(Req req) throws IOException {
        if (BackendServer.signedIn(req) == null) {
            return;
        }
        int count = (int) Math.max(1, Math.min(DARES.length, req.longParam("count", 4)));
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < DARES.length; i++) {
            ids.add(i);
        }
        synchronized (random) {
            Collections.shuffle(ids, random);
        }
        JsonArray list = new JsonArray();
        for (int i = 0; i < count; i++) {
            int id = ids.get(i);
            JsonObject dare = new JsonObject();
            dare.addProperty("id", id + 1);
            dare.addProperty("title", DARES[id][0]);
            dare.addProperty("detail", DARES[id][1]);
            list.add(dare);
        }
        req.json(200, list);
    }
}
