// Stand-in for the app's HTTP backend: banners (/android/banner.json), picture uploads (/image) and the image host img.service.example.
package com.obnovan.host.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class ContentRoutes {

    static final String IMAGE_HOST = "img.service.example";
    private static final String[][] BANNERS = {
            {"https://img.service.example/banner/1.png", "https://app.service.example/event/1"},
            {"https://img.service.example/banner/2.png", "https://app.service.example/event/2"},
            {"https://img.service.example/banner/3.png", "https://app.service.example/event/3"},
    };

    // image path on IMAGE_HOST -> uploaded bytes
    private static final Map<String, Req.Part> uploads = new HashMap<>();
    private static int uploadCount;

    private ContentRoutes() {
    }

    static void register() {
        BackendServer.route("GET", IMAGE_HOST, "/*", ContentRoutes::image);
        BackendServer.route("GET", null, "/android/banner.json", ContentRoutes::banners);
        BackendServer.route("POST", null, "/image", ContentRoutes::uploadImage);
    }

    static synchronized void reset() {
        uploads.clear();
        uploadCount = 0;
    }

    static synchronized byte[] upload(String url) {
        String prefix = "https://" + IMAGE_HOST;
        Req.Part part = url != null && url.startsWith(prefix) ? uploads.get(url.substring(prefix.length())) : null;
        return part == null ? null : part.data;
    }

    /** → [{"image","link"}]. */
    private static void banners(Req req) throws IOException {
        JsonArray list = new JsonArray();
        for (String[] banner : BANNERS) {
            JsonObject item = new JsonObject();
            item.addProperty("image", banner[0]);
            item.addProperty("link", banner[1]);
            list.add(item);
        }
        req.json(200, list);
    }

    /** An uploaded picture as it was sent; any other path a small PNG of a colour taken from the path. */
    private static void image(Req req) throws IOException {
        Req.Part part;
        synchronized (ContentRoutes.class) {
            part = uploads.get(req.path);
        }
        if (part != null) {
            req.send(200, part.type != null ? part.type : "application/octet-stream", part.data);
        } else {
            req.send(200, "image/png", png(req.path.hashCode() & 0xffffff, 48, 48));
        }
    }

    /**
     * Multipart "file" with query type (1 avatar, 2 room background), signed by getRealUrl →
     * {"result":1,"url","message","urls":[url]} (bean ImageUrl).
     */
    private static void uploadImage(Req req) throws IOException {
        Long userId = BackendServer.signedIn(req);
        if (userId == null) {
            return;
        }
        Req.Part file = req.files.get("file");
        if (file == null || file.data.length == 0) {
            req.json(200, BackendServer.result(0, "没有图片"));
            return;
        }
        String name = file.filename;
        String ext = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.')) : ".png";
        String path;
        synchronized (ContentRoutes.class) {
            path = "/upload/" + req.longParam("type", 0) + "/" + userId + "-" + (++uploadCount) + ext;
            uploads.put(path, file);
        }
        String url = "https://" + IMAGE_HOST + path;
        JsonObject reply = BackendServer.result(1, null);
        reply.addProperty("url", url);
        reply.addProperty("message", "上传成功");
        JsonArray urls = new JsonArray();
        urls.add(url);
        reply.add("urls", urls);
        req.json(200, reply);
    }

    /** A solid-colour RGB PNG. */
    static byte[] png(int rgb, int width, int height) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < height; y++) {
                z.write(0); // no filter
                for (int x = 0; x < width; x++) {
                    z.write(rgb >> 16);
                    z.write(rgb >> 8);
                    z.write(rgb);
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(ihdr);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[]{8, 2, 0, 0, 0}); // 8 bits, RGB
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
