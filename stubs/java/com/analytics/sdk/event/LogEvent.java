// Stand-in for the analytics SDK (com.analytics.sdk): one analytics record, sent as JSON.
package com.analytics.sdk.event;

import com.analytics.sdk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class LogEvent {

    private final JSONObject json = new JSONObject();

    /** type names the kind of record ("event", "page", "heartbeat"...); the time is now. */
    public LogEvent(String type) {
        put("type", type);
        put("time", System.currentTimeMillis());
    }

    public LogEvent put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            Logger.logException(e);
        }
        return this;
    }

    public JSONObject toJson() {
        return json;
    }
}
