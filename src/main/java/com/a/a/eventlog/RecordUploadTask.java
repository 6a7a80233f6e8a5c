/*
 * Runs one upload pass: it has its EventUploader flush buffered events, then loops while
 * EventDatabase is open. Each round reads up to 50 of the oldest records, posts them and deletes
 * through the batch's last id. The loop stops at the first empty read or failed post, so a pass
 * never moves past a batch it could not deliver. Each post is one JSON object holding the app's
 * package name, when a context exists, and the records array. Every task shares the static
 * OkHttpClient.
 */
package com.a.a.eventlog;

import com.analytics.sdk.AppSdk;
import com.analytics.sdk.util.Logger;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the stored records in batches, oldest first, as JSON. A batch is deleted only after a
 * 2xx answer; on any other answer or a network error the records stay for the next check.
 */
final class RecordUploadTask implements Runnable {

    static final String UPLOAD_URL = "https://log.service.example/analytics/upload";
    private static final int BATCH = 50;
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * 15-second connect and read timeouts; a timeout reaches upload as an IOException and ends the
     * pass.
     */
    static OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    private final EventUploader owner;

    RecordUploadTask(EventUploader owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Events buffered since the check go out in this pass too.
        owner.flushEvents();
        while (EventDatabase.isOpen()) {
            List<EventDatabase.Record> records = EventDatabase.readRecords(BATCH);
            if (records.isEmpty() || !upload(records)) {
                return;
            }
            // Records come ordered by id, so the last one has the highest id; deleting up to it
            // removes exactly this batch.
            EventDatabase.deleteRecords(records.get(records.size() - 1).id);
        }
    }

    private static boolean upload(List<EventDatabase.Record> records) {
        JSONObject body = new JSONObject();
        try {
            JSONArray list = new JSONArray();
            for (EventDatabase.Record record : records) {
                // A null payload is sent as an empty string; any other payload is decoded as UTF-8
                // text.
                String data = record.data == null ? "" : new String(record.data, Charset.forName("UTF-8"));
                JSONObject item = new JSONObject()
                        .put("id", record.id)
                        .put("type", record.type)
                        .put("time", record.time);
                try {
                    // A payload that parses as a JSON object is nested as one, otherwise it goes
                    // as a string, e.g. {"a":1} becomes an object while plain text stays text.
                    item.put("data", new JSONObject(data));
                } catch (JSONException notAnObject) {
                    item.put("data", data);
                }
                list.put(item);
            }
            if (AppSdk.getInstance().getContext() != null) {
                body.put("package", AppSdk.getInstance().getContext().getPackageName());
            }
            body.put("records", list);
        } catch (JSONException e) {
            Logger.logException(e);
            // A batch that cannot be built counts as a failed post, so its records stay and the
            // pass ends.
            return false;
        }
        Request request = new Request.Builder()
                .url(UPLOAD_URL)
                .post(RequestBody.create(JSON, body.toString()))
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                Logger.error("upload failed: HTTP " + response.code());
            }
            return response.isSuccessful();
        } catch (IOException e) {
            Logger.logException(e);
            return false;
        }
    }
}
