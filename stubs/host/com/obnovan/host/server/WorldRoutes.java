// Stand-in for the app's HTTP backend: the web pages of the world tab, ranking (/rank/userDaily, /rank/userWeekly) and create-family (/room/create), the banners' event pages (/event/N) and about us (/aboutus), as small HTML over the engine stand-in's state.
package com.obnovan.host.server;

import com.google.gson.JsonPrimitive;
import com.obnovan.host.engine.EngineWorld;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

final class WorldRoutes {

    private WorldRoutes() {
    }

    static void register() {
        BackendServer.route("GET", null, "/rank/userDaily", req -> rank(req, false));
        BackendServer.route("GET", null, "/rank/userWeekly", req -> rank(req, true));
        BackendServer.route("GET", null, "/room/create", WorldRoutes::createForm);
        BackendServer.route("POST", null, "/room/create", WorldRoutes::create);
        BackendServer.route("GET", null, "/event/*", req -> html(req, 200, "活动",
                "<h3>活动 " + esc(req.path.substring("/event/".length())) + "</h3>"));
        BackendServer.route("GET", null, "/aboutus", req -> html(req, 200, "关于我们", "<h3>小花鼠</h3><p>语音聊天室与家族</p>"));
    }

    /**
     * type=0 (users by diamonds held), date=yyyy-MM-dd (default today) names the day, or the week
     * (Monday to Sunday) holding it. The stand-in keeps no history: every period shows today's
     * standings.
     */
    private static void rank(Req req, boolean weekly) throws IOException {
        if (req.longParam("type", 0) != 0) {
            html(req, 404, "排行榜", "<p>没有这个榜单</p>");
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setLenient(false);
        Calendar day = Calendar.getInstance();
        try {
            if (req.param("date") != null) {
                day.setTime(format.parse(req.param("date")));
            }
        } catch (ParseException e) {
            html(req, 400, "排行榜", "<p>日期格式错误</p>");
            return;
        }
        String period;
        if (weekly) {
            day.setFirstDayOfWeek(Calendar.MONDAY);
            day.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            Date monday = day.getTime();
            day.add(Calendar.DAY_OF_MONTH, 6);
            period = "周榜 " + format.format(monday) + " ~ " + format.format(day.getTime());
        } else {
            period = "日榜 " + format.format(day.getTime());
        }
        List<EngineWorld.Account> users = new ArrayList<>();
        StringBuilder rows = new StringBuilder();
        synchronized (EngineWorld.LOCK) {
            for (long id : EngineWorld.accountIds()) {
                users.add(EngineWorld.account(id));
            }
            users.sort((a, b) -> Long.compare(b.diamond, a.diamond));
            for (int i = 0; i < users.size(); i++) {
                EngineWorld.Account a = users.get(i);
                rows.append("<tr><td>").append(i + 1).append("</td><td><img width=\"32\" src=\"").append(esc(a.headImg))
                        .append("\"></td><td>").append(esc(a.nickname)).append("</td><td>ID:").append(a.id)
                        .append("</td><td>").append(a.diamond).append("钻</td></tr>");
            }
        }
        html(req, 200, period, "<h3>" + period + "</h3><table>" + rows + "</table>");
    }

    /** Signed by getRealUrl → a form posting name and topic back to /room/create with the same signature. */
    private static void createForm(Req req) throws IOException {
        Long userId = user(req);
        if (userId == null) {
            return;
        }
        String sign = "user_id=" + userId + "&amp;token=" + esc(req.param("token"));
        html(req, 200, "创建家族", "<form method=\"post\" action=\"/room/create?" + sign + "\">"
                + "<p>家族名称 <input name=\"name\" maxlength=\"10\"></p>"
                + "<p>家族话题 <input name=\"topic\" maxlength=\"30\"></p>"
                + "<button type=\"submit\">创建家族</button></form>");
    }

    /**
     * Form name (1-10 chars, not taken), topic: a new family room owned by the user, who may own
     * only one. The page answers the app through its bridge: Android.createFamilySuccess(roomId,
     * name, roomUrl = the room's picture) or Android.createFamilyFailure(message).
     */
    private static void create(Req req) throws IOException {
        Long userId = user(req);
        if (userId == null) {
            return;
        }
        String name = req.param("name") == null ? "" : req.param("name").trim();
        String topic = req.param("topic") == null ? "" : req.param("topic").trim();
        String error = null;
        EngineWorld.Room room = null;
        synchronized (EngineWorld.LOCK) {
            if (name.isEmpty() || name.length() > 10) {
                error = "家族名称需为1-10个字";
            }
            for (int number : EngineWorld.roomNumbers()) {
                EngineWorld.Room r = EngineWorld.room(number);
                if (error == null && r.owner == userId) {
                    error = "您已经创建过家族了";
                } else if (error == null && r.name.equals(name)) {
                    error = "家族名称已存在";
                }
            }
            if (error == null) {
                room = EngineWorld.createRoom(userId, name, topic);
            }
        }
        if (room == null) {
            failure(req, error);
            return;
        }
        html(req, 200, "创建家族", "<p>创建成功</p><script>Android.createFamilySuccess(" + room.number + ", "
                + new JsonPrimitive(room.name) + ", " + new JsonPrimitive(room.image) + ");</script>");
    }

    /** The signed-in user of a getRealUrl signature, or null after telling the page's app. */
    private static Long user(Req req) throws IOException {
        long userId = req.longParam("user_id", -1);
        String token = req.param("token");
        if (userId > 0 && token != null && EngineWorld.checkToken(userId, token)) {
            return userId;
        }
        failure(req, "登录已失效，请重新登录");
        return null;
    }

    private static void failure(Req req, String message) throws IOException {
        html(req, 200, "创建家族", "<p>" + esc(message) + "</p><script>Android.createFamilyFailure("
                + new JsonPrimitive(message) + ");</script>");
    }

    private static void html(Req req, int code, String title, String body) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>"
                + body + "</body></html>";
        req.send(code, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
