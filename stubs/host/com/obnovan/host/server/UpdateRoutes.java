// Stand-in for the app's HTTP backend: the update offer (/android/update.json) and the APK downloads (/download/*).
package com.obnovan.host.server;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class UpdateRoutes {

    private static int min, cur;
    private static String desc;
    private static final Map<String, byte[]> downloads = new HashMap<>();

    private UpdateRoutes() {
    }

    static void register() {
        BackendServer.route("GET", null, "/android/update.json", UpdateRoutes::update);
        BackendServer.route("GET", null, "/download/*", UpdateRoutes::download);
    }

    static synchronized void reset() {
        set(1, 1, "修复已知问题");
        downloads.clear();
        // A few hundred KB that start like a zip, as an APK does.
        byte[] apk = new byte[320 * 1024 + 123];
        new Random(1).nextBytes(apk);
        apk[0] = 'P';
        apk[1] = 'K';
        apk[2] = 3;
        apk[3] = 4;
        downloads.put("mouse", apk);
    }

    static synchronized void set(int min, int cur, String desc) {
        UpdateRoutes.min = min;
        UpdateRoutes.cur = cur;
        UpdateRoutes.desc = desc;
    }

    static synchronized void setDownload(String name, byte[] data) {
        if (data == null) {
            downloads.remove(name);
        } else {
            downloads.put(name, data);
        }
    }

    static synchronized byte[] download(String name) {
        return downloads.get(name);
    }

    /** → {"update":{"min","cur","desc","url"}}. */
    private static void update(Req req) throws IOException {
        JsonObject update = new JsonObject();
        synchronized (UpdateRoutes.class) {
            update.addProperty("min", min);
            update.addProperty("cur", cur);
            update.addProperty("desc", desc);
        }
        update.addProperty("url", "https://app.appserver.example/download/mouse.apk");
        JsonObject reply = new JsonObject();
        reply.add("update", update);
        req.json(200, reply);
    }

    /** The whole file (200), or one "Range: bytes=a-b | a- | -n" (206); 416 when the range misses. */
    private static void download(Req req) throws IOException {
        String file = req.path.substring("/download/".length());
        byte[] data = file.endsWith(".apk") ? download(file.substring(0, file.length() - 4)) : null;
        if (data == null) {
            req.json(404, BackendServer.result(0, "no such file: " + file));
            return;
        }
        String type = "application/vnd.android.package-archive";
        req.exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = req.header("Range");
        if (range == null) {
            req.send(200, type, data);
            return;
        }
        long from = -1, to = -1;
        Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
        if (m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) {
                from = Math.max(0, data.length - Long.parseLong(m.group(2)));
                to = data.length - 1;
            } else {
                from = Long.parseLong(m.group(1));
                to = m.group(2).isEmpty() ? data.length - 1 : Math.min(Long.parseLong(m.group(2)), data.length - 1);
            }
        }
        if (from < 0 || from >= data.length || from > to) {
            req.exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            req.send(416, type, new byte[0]);
            return;
        }
        req.exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        byte[] part = new byte[(int) (to - from + 1)];
        System.arraycopy(data, (int) from, part, 0, part.length);
        req.send(206, type, part);
    }
}
