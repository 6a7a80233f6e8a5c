/*
 * Builds one form-encoded parameter string that always starts with the key, sends it over
 * HttpURLConnection and returns the raw reply text for the caller to parse as JSON. Scheme and
 * host come from one Config and the key from another, so a call can target one server while
 * signing with a different key. Status 400 and above is read from the error stream. Any
 * IOException, including a failed encoding, becomes a synthesized meta reply with code -1, and the
 * connection is disconnected on every path.
 */
package com.dorrevex.internals;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * One call to an SDK REST server (articles, likes, push registration and settings). Never throws:
 * a network failure comes back as a reply of its own, {"meta":{"code":-1,"message":...}}.
 */
public final class ApiRequester {

    /** Where a server answers and whose key signs the calls. */
    public static final class Config {
        public final String host;
        public final String appKey;
        public final boolean secure;

        public Config(String host, String appKey, boolean secure) {
            this.host = host;
            this.appKey = appKey;
            this.secure = secure;
        }
    }

    private ApiRequester() {
    }

    /**
     * server gives the scheme and host, credentials the key sent with the params; path has no
     * leading slash. GET sends the params in the query, other methods as a form. Returns the reply
     * body, also for an error status.
     */
    public static String request(Config server, String path, String method, Config credentials, Map params) {
        HttpURLConnection connection = null;
        try {
            // trim() runs on credentials.appKey before any check, so appKey must not be null; each
            // name and value is URL-encoded as UTF-8.
            StringBuilder query = new StringBuilder("key=").append(URLEncoder.encode(credentials.appKey.trim(), "UTF-8"));
            if (params != null) {
                for (Object o : params.entrySet()) {
                    Map.Entry entry = (Map.Entry) o;
                    // Null values are skipped, so a map holding only user_id mapped to null adds
                    // nothing after the key; the other pairs follow the map's iteration order.
                    if (entry.getValue() != null) {
                        query.append('&').append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8"))
                                .append('=').append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                    }
                }
            }
            // One slash is always inserted after the host, so a path with a leading slash would
            // give a double slash.
            String url = (server.secure ? "https://" : "http://") + server.host + "/" + path;
            boolean get = "GET".equals(method);
            connection = (HttpURLConnection) new URL(get ? url + "?" + query : url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (!get) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(query.toString().getBytes("UTF-8"));
                out.close();
            }
            int code = connection.getResponseCode();
            // An error status with no body gives a null stream; that case becomes a meta reply
            // carrying the HTTP code.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return in == null ? failure(code, "HTTP " + code) : read(in);
        } catch (IOException e) {
            return failure(-1, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at end of stream, which ends the loop. The bytes are decoded only after
        // all are read, so a character split across two reads stays intact.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * The meta reply has the same shape a caller parses from a server error, so failures need no
     * separate path.
     */
    private static String failure(int code, String message) {
        try {
            return new JSONObject().put("meta", new JSONObject().put("code", code).put("message", message)).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
