// Stand-in for the app's HTTP backend: the analytics collector (/analytics/upload on log.service.example).
package com.obnovan.host.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class AnalyticsRoutes {

    private static final List<JsonObject> records = new ArrayList<>();

    private AnalyticsRoutes() {
    }

    static void register() {
        BackendServer.route("POST", null, "/analytics/upload", AnalyticsRoutes::upload);
    }

    static synchronized void reset() {
        records.clear();
    }

    static synchronized List<JsonObject> records() {
        return new ArrayList<>(records);
    }

    /** JSON {"package","records":[{id,type,time,data}]} → {"result":1}; 400 for a body of another shape. */
    private static void upload(Req req) throws IOException {
        List<JsonObject> batch = new ArrayList<>();
        try {
            JsonObject body = JsonParser.parseString(new String(req.body, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement record : body.getAsJsonArray("records")) {
                JsonObject item = record.getAsJsonObject();
                if (!item.has("id") || !item.has("type") || !item.has("time")) {
                    throw new IllegalArgumentException("record without id, type or time: " + item);
                }
                batch.add(item);
            }
        } catch (RuntimeException e) {
            req.json(400, BackendServer.result(0, "bad records: " + e.getMessage()));
            return;
        }
        synchronized (AnalyticsRoutes.class) {
            records.addAll(batch);
        }
        req.json(200, BackendServer.result(1, null));
    }
}
