/*
 * Runs the IM client's calls against the IM server over HTTP(S). Every public call is queued on a
 * cached daemon pool and first waits, through awaitLifecycle, for connects and disconnects already
 * queued on the single lifecycle thread. It then goes through request, which adds the app key,
 * sends a form or query, and either turns the reply's meta into an ArrownockException or returns
 * its response. The ConnectionManager held here owns the session, and sends and status updates
 * wait up to 5 s for it. Results go to the callback passed in, or, for sent and received messages,
 * to every registered IAnIMCallback.
 */
package com.dorrevex.internals;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.dorrevex.exception.ArrownockException;
import com.dorrevex.im.AnIMMessage;
import com.dorrevex.im.callback.IAnIMBlacklistCallback;
import com.dorrevex.im.callback.IAnIMCallback;
import com.dorrevex.im.callback.IAnIMHistoryCallback;
import com.dorrevex.im.callback.IAnIMListBlacklistsCallback;
import com.dorrevex.im.callback.IAnIMPushNotificationSettingsCallback;
import com.dorrevex.im.callback.IAnIMTopicCallback;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The IM client: one connection to the IM server per client id (kept by the connection manager,
 * which long-polls the server for messages and notices), and the calls on topics, messages and
 * history. Calls run on the client's own threads; answers go to the given callback or to the
 * registered IAnIMCallbacks.
 */
public class ArrownockIMClient {

    /** The IM server, unless the app's manifest names another (meta-data com.dorrevex.im.SERVER). */
    static final String DEFAULT_SERVER = "im.dorrevex.com";

    final Context context;
    final String appKey;
    /**
     * Picks https or http for every URL that request builds; nothing in this class changes it.
     */
    boolean secure = true;
    /**
     * Copy-on-write, so the pool, lifecycle and connection threads can iterate it while
     * addCallback adds to it.
     */
    final List<IAnIMCallback> callbacks = new CopyOnWriteArrayList<IAnIMCallback>();
    /**
     * Replaced on every real connect. Task threads read it after awaitLifecycle has waited on the
     * lifecycle thread's work, so they see the newest one.
     */
    ConnectionManager connectionManager;

    /**
     * An unbounded cached pool: each call takes a free thread or a new one, so a slow call never
     * holds up the others.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "anim-task");
            t.setDaemon(true);
            return t;
        }
    });
    /** Connects and disconnects, one after the other. */
    private final ExecutorService lifecycle = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            // The lifecycle pool has at most one thread (core 0, max 1, unbounded queue), so
            // connects and disconnects run strictly in the order asked. The thread ends after 30 s
            // idle, and a new one is made for the next task.
            Thread t = new Thread(r, "anim-lifecycle");
            t.setDaemon(true);
            return t;
        }
    });
    /**
     * Written by connect and reset and read by task threads; volatile so they see the latest
     * value.
     */
    private volatile String clientId;

    public ArrownockIMClient(Context context, String appKey) {
        // Prefers the application context, which is used for the manifest's meta-data and for the
        // preferences that ConnectionManager keeps sequence numbers in.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.appKey = appKey;
        this.connectionManager = new ConnectionManager(this);
    }

    public void addCallback(IAnIMCallback callback) {
        // A callback already registered (by equals) is not added again, so it does not hear each
        // event twice.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    /** The client id this client is connected (or connecting) as, or null. */
    public String currentUserId() {
        return clientId;
    }

    public ConnectionState currentStatus() {
        // Reads whichever manager connect installed last; before any connect this is the
        // constructor's manager, which never ran and so reports Disconnect.
        return connectionManager.state();
    }

    /** Opens the connection as clientId; a connection as another client is closed first. */
    public void connect(final String clientId) {
        // Runs on the lifecycle thread, so it never overlaps another connect or a disconnect, and
        // calls queued after it wait for it through awaitLifecycle.
        lifecycle.execute(new Runnable() {
            @Override
            public void run() {
                // Already running as the same client: nothing changes. A manager for the same id
                // that stopped (for example after a 401) is replaced like any other.
                if (clientId.equals(ArrownockIMClient.this.clientId) && connectionManager.isRunning()) {
                    return;
                }
                // stop does nothing on a manager that is not running. Otherwise it ends the old
                // session before the id changes, so no later call pairs the new id with the old
                // session.
                connectionManager.stop();
                ArrownockIMClient.this.clientId = clientId;
                // Each connection gets a fresh manager with no session or endpoint; a stopped one
                // is not started again.
                connectionManager = new ConnectionManager(ArrownockIMClient.this);
                connectionManager.start(clientId);
            }
        });
    }

    /** Closes the connection and forgets the client. */
    public void disconnect() {
        // Queued on the lifecycle thread like connect, so a disconnect asked for after a connect
        // runs after it.
        lifecycle.execute(new ClientRefresher(this));
    }

    /** Forgets the client a refresh stopped. */
    static void reset(ArrownockIMClient client) {
        // With the id null, the next connect always starts a new connection, even as the same
        // client, because the same-client check in connect fails.
        client.clientId = null;
    }

    /** Sends text to a topic; returns the message id the answer (messageSent) will carry. */
    public String sendMessage(String topicId, String text, Map<String, String> customData) {
        // Text goes through TextCodec before sending; deliver decodes text messages with the same
        // codec.
        return send(topicId, "text", TextCodec.encode(text), null, customData);
    }

    /** Sends bytes of a file type ("image", "record"...) to a topic; returns the message id. */
    public String sendBinary(String topicId, byte[] data, String fileType, Map<String, String> customData) {
        // Bytes go as one-line Base64, and fileType travels as its own form field.
        return send(topicId, "binary", BinaryCodec.encode(data), fileType, customData);
    }

    private String send(final String topicId, final String contentType, final String wire, final String fileType,
                        final Map<String, String> customData) {
        // The id is made before anything is sent, so the caller can match it to the later
        // messageSent. A random UUID without dashes is 32 hex characters.
        final String msgId = UUID.randomUUID().toString().replace("-", "");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Waits for earlier connects and disconnects, so a send made right after connect
                // uses the new client id and manager.
                awaitLifecycle();
                String from = clientId;
                // Up to 5 s for the session while the connection opens. The result is null if the
                // connection has not opened by then or is not running.
                String session = connectionManager.awaitSession(5000);
                List<NameValuePair> ps = new ArrayList<NameValuePair>();
                ps.add(new BasicNameValuePair("client_id", from));
                ps.add(new BasicNameValuePair("session", session));
                ps.add(new BasicNameValuePair("topic_id", topicId));
                ps.add(new BasicNameValuePair("msg_id", msgId));
                ps.add(new BasicNameValuePair("content_type", contentType));
                ps.add(new BasicNameValuePair("message", wire));
                if (fileType != null) {
                    ps.add(new BasicNameValuePair("fileType", fileType));
                }
                // Each custom value is TextCodec-encoded, and the whole map goes as one JSON
                // object string in the customData field; deliver decodes the values the same way.
                if (customData != null) {
                    JSONObject custom = new JSONObject();
                    try {
                        for (Map.Entry<String, String> e : customData.entrySet()) {
                            custom.put(e.getKey(), TextCodec.encode(e.getValue()));
                        }
                    } catch (JSONException ignored) {
                        // string values only
                    }
                    ps.add(new BasicNameValuePair("customData", custom.toString()));
                }
                // Stays 0 when sending fails; the error then says why.
                long timestamp = 0;
                ArrownockException error = null;
                try {
                    // Without a client id or a session nothing is sent, and the callbacks get code
                    // 2201.
                    if (from == null || session == null) {
                        throw new ArrownockException("Not connected", 2201);
                    }
                    // A reply without a timestamp counts as sent with timestamp 0.
                    timestamp = request("POST", "/v1/im/messages/send.json", ps).optLong("timestamp");
                } catch (ArrownockException e) {
                    error = e;
                }
                // The result goes to every registered callback; they tell sends apart by msgId.
                for (IAnIMCallback callback : callbacks) {
                    callback.messageSent(msgId, timestamp, error);
                }
            }
        });
        // Returned at once; the send itself finishes later on the pool.
        return msgId;
    }

    /** A page of a topic's history: up to limit messages before timestamp (0 = the newest). */
    public void getTopicHistory(final String topicId, final int limit, final long timestamp,
                                final IAnIMHistoryCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                awaitLifecycle();
                // clientId is read after awaitLifecycle, so a fetch queued after a connect runs as
                // the new client.
                new TopicHistoryFetcher(ArrownockIMClient.this, appKey, topicId, clientId, limit, timestamp, callback).run();
            }
        });
    }

    /** Lets connects and disconnects asked for earlier take effect first. */
    private void awaitLifecycle() {
        try {
            // Queues an empty task behind everything on the single lifecycle thread and blocks
            // until it runs, which is once all earlier connects and disconnects have finished.
            lifecycle.submit(new Runnable() {
                @Override
                public void run() {
                }
            }).get();
        } catch (Exception e) {
            // go on with the state as it is
        }
    }

    /** Creates a topic with this client (added by the server) and the given ones as members. */
    public void createTopic(String name, Set<String> clientIds, IAnIMTopicCallback callback) {
        List<NameValuePair> ps = new ArrayList<NameValuePair>();
        ps.add(new BasicNameValuePair("name", name));
        // Members go as one comma-separated client field, built by join.
        ps.add(new BasicNameValuePair("client", join(clientIds)));
        topicCall("/v1/im/topics/create.json", ps, callback);
    }

    /** Adds clients to a topic. */
    public void addClientsToTopic(String topicId, Set<String> clientIds, IAnIMTopicCallback callback) {
        List<NameValuePair> ps = new ArrayList<NameValuePair>();
        ps.add(new BasicNameValuePair("topic_id", topicId));
        ps.add(new BasicNameValuePair("client", join(clientIds)));
        topicCall("/v1/im/topics/add_clients.json", ps, callback);
    }

    /** The topic of the 1:1 conversation between this client and another, made on first use. */
    public void getPrivateTopic(String targetClientId, IAnIMTopicCallback callback) {
        List<NameValuePair> ps = new ArrayList<NameValuePair>();
        ps.add(new BasicNameValuePair("target", targetClientId));
        topicCall("/v1/im/topics/private.json", ps, callback);
    }

    private static String join(Set<String> clientIds) {
        StringBuilder sb = new StringBuilder();
        for (String id : clientIds) {
            // Puts a comma before every id but the first, in the set's iteration order; for
            // example {a, b} gives "a,b", and an empty set gives "".
            sb.append(sb.length() > 0 ? "," : "").append(id);
        }
        return sb.toString();
    }

    private void topicCall(final String path, final List<NameValuePair> ps, final IAnIMTopicCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                awaitLifecycle();
                // client_id is added on the task thread after awaitLifecycle, so it is the id
                // current when the call runs, not when it was asked for. With no client it is sent
                // empty.
                ps.add(new BasicNameValuePair("client_id", clientId == null ? "" : clientId));
                try {
                    // The reply's topic must hold an id; a missing topic or id raises a
                    // JSONException, reported below as code 2116. The dates read as 0 when absent.
                    JSONObject topic = request("POST", path, ps).getJSONObject("topic");
                    callback.onSuccess(topic.getString("id"), topic.optLong("created_at"), topic.optLong("updated_at"));
                } catch (ArrownockException e) {
                    // The server's own error code, or 2116 for transport and parse failures,
                    // reaches the caller unchanged.
                    callback.onError(e);
                } catch (JSONException e) {
                    callback.onError(new ArrownockException(e.getMessage(), 2116));
                }
            }
        });
    }

    // ---- blacklists, topic counts and removal, status updates, push settings, device id ----

    /** Blocks target for me in a topic (null: in every topic): its messages and status no longer reach me. */
    public void addBlacklist(String me, String topicId, String targetClientId, IAnIMBlacklistCallback callback) {
        // These calls take me explicitly rather than using the connected client id, and they run
        // through execute like the others.
        execute(new BlacklistAdder(this, me, topicId, targetClientId, callback));
    }

    public void removeBlacklist(String me, String topicId, String targetClientId, IAnIMBlacklistCallback callback) {
        execute(new BlacklistRemover(this, me, topicId, targetClientId, callback));
    }

    /** Whom me blocked in the topic (null: everywhere), in the order added. */
    public void getBlacklist(String me, String topicId, IAnIMListBlacklistsCallback callback) {
        execute(new BlacklistLister(this, me, topicId, callback));
    }

    /**
     * onSuccess(topicId, total, count): the topic's messages, and those after the message startId
     * (before it if reversed; null startId: all of them).
     */
    public void getTopicCounts(String me, String topicId, boolean reversed, String startId, IAnIMTopicCallback callback) {
        execute(new TopicCountsFetcher(this, me, topicId, reversed, startId, callback));
    }

    /** Removes a topic me is a member of; the registered callbacks hear removeTopic. */
    public void removeTopic(String me, String topicId) {
        execute(new TopicRemover(this, me, topicId));
    }

    /**
     * Tells the topic's other members that me (connected) is there: they get the notice
     * "status_update" (from, topic_id). A failure reaches the registered callbacks' statusUpdate.
     */
    public void updateStatus(String me, String topicId) {
        execute(new StatusUpdateNotifier(this, me, topicId));
    }

    /** A push-notification setting of a client: types 1, 2, 3 and 6 take value, 4 and 5 the topic ids in values. */
    public void setPushNotificationSettings(int type, String clientId, boolean value, List<String> values,
                                            IAnIMPushNotificationSettingsCallback callback) {
        execute(new PushSettingsUpdater(this, type, clientId, value, values, callback));
    }

    /** Reports this device's id (DeviceIdProvider) for the client; no answer, failures are dropped. */
    public void reportDeviceId(String clientId) {
        execute(new DeviceIdReporter(this, clientId));
    }

    /**
     * Keeps the same order as the other calls: queued lifecycle work first, then the task on a
     * pool thread.
     */
    private void execute(final Runnable task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                awaitLifecycle();
                task.run();
            }
        });
    }

    /** Name, value, name, value...; pairs with a null value are left out. */
    private static List<NameValuePair> form(String... nameValues) {
        List<NameValuePair> ps = new ArrayList<NameValuePair>();
        // Steps by two, so arguments must come in pairs; an odd count reads past the end and
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < nameValues.length; i += 2) {
            // An optional field is simply not sent; for example form("client_id", "u1",
            // "topic_id", null) yields one pair.
            if (nameValues[i + 1] != null) {
                ps.add(new BasicNameValuePair(nameValues[i], nameValues[i + 1]));
            }
        }
        return ps;
    }

    List<String> listBlacklist(String me, String topicId) throws ArrownockException {
        // A reply without a clients array gives an empty list rather than an error.
        JSONArray clients = request("GET", "/v1/im/blacklist/list.json", form("client_id", me, "topic_id", topicId))
                .optJSONArray("clients");
        List<String> list = new ArrayList<String>();
        for (int i = 0; clients != null && i < clients.length(); i++) {
            list.add(clients.optString(i));
        }
        return list;
    }

    void addToBlacklist(String me, String topicId, String target) throws ArrownockException {
        request("POST", "/v1/im/blacklist/add.json", form("client_id", me, "topic_id", topicId, "target", target));
    }

    void removeFromBlacklist(String me, String topicId, String target) throws ArrownockException {
        request("POST", "/v1/im/blacklist/remove.json", form("client_id", me, "topic_id", topicId, "target", target));
    }

    long[] fetchTopicCounts(String me, String topicId, boolean reversed, String startId) throws ArrownockException {
        // reversed always goes as "true" or "false"; start_id is left out when null.
        JSONObject counts = request("GET", "/v1/im/topics/counts.json", form("client_id", me, "topic_id", topicId,
                "reversed", String.valueOf(reversed), "start_id", startId));
        // Index 0 is total and index 1 is count; each is 0 if the reply lacks it.
        return new long[]{counts.optLong("total"), counts.optLong("count")};
    }

    /** notify: the other members get the notice "topic_removed" (with customData). */
    void removeTopic(String me, String topicId, boolean notify, Map<String, String> customData) throws ArrownockException {
        // customData goes as one JSON object string of the map as given, and is left out when
        // null.
        request("POST", "/v1/im/topics/remove.json", form("client_id", me, "topic_id", topicId,
                "notify", String.valueOf(notify), "customData", customData == null ? null : new JSONObject(customData).toString()));
    }

    /** The endpoint of me's open connection; null when this client is not connected as me. */
    ServerEndpoint getServerEndpoint(String me) {
        // Null unless this client is connected as me and a session exists or appears within 5 s.
        // Asking for another client returns null without waiting.
        if (me == null || !me.equals(clientId) || connectionManager.awaitSession(5000) == null) {
            return null;
        }
        // loop sets the endpoint before the session, both under the lock that awaitSession holds,
        // so once a session is seen its endpoint is there too.
        return connectionManager.endpoint();
    }

    /** Sends the status update to destination "ANIM/<me>/<topicId>" at the connection's endpoint. */
    void sendStatusUpdate(String host, int port, String destination, String me, String deviceId, String topicId)
            throws ArrownockException {
        // Goes to the connection's own host rather than the manifest's server. Port 443 is left
        // out of the address, as in loop's polls, and the session is read at send time.
        request("POST", port == 443 ? host : host + ":" + port, "/v1/im/status.json", form("client_id", me,
                "session", connectionManager.session(), "destination", destination, "device_id", deviceId,
                "topic_id", topicId), 15000);
    }

    /**
     * One call to the IM server: GET with the parameters in the query, POST with them as a form.
     * Returns the reply's "response"; a refusal or a broken reply throws with code 2116.
     */
    public JSONObject request(String method, String path, List<NameValuePair> ps) throws ArrownockException {
        // Goes to the manifest's or the default server with a 15 s read timeout; polls and status
        // updates use the other overload, with their own host and timeout.
        return request(method, getServerAddress(context), path, ps, 15000);
    }

    JSONObject request(String method, String server, String path, List<NameValuePair> ps, int readTimeout)
            throws ArrownockException {
        HttpURLConnection connection = null;
        try {
            // The app key always goes in the query string, for POST too. GET adds the parameters
            // after it, e.g. key=K&client_id=u1.
            String query = "key=" + appKey.trim();
            if ("GET".equals(method) && !ps.isEmpty()) {
                query += "&" + buildQuery(ps);
            }
            // server may carry a port, as host:port.
            URL url = new URL((secure ? "https://" : "http://") + server + path + "?" + query);
            connection = (HttpURLConnection) url.openConnection();
            // Tracked so ConnectionManager.stop can cut this request, a long poll included, while
            // it is in flight; it is untracked in finally.
            connectionManager.track(connection);
            // 10 s to connect. The read timeout is set per call: 40 s for polls, 15 s otherwise.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(readTimeout);
            connection.setRequestMethod(method);
            if ("POST".equals(method)) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream os = connection.getOutputStream();
                // The form body uses the same encoding as a GET query, written as UTF-8.
                os.write(buildQuery(ps).getBytes("UTF-8"));
                os.close();
            }
            int code = connection.getResponseCode();
            // A non-200 reply's body is read from the error stream so its meta message and code
            // still count. The error stream can be null, which gives an empty body and then the
            // "Bad reply" error 2116.
            InputStream in = code == 200 ? connection.getInputStream() : connection.getErrorStream();
            String body = in == null ? "" : readStream(new BufferedInputStream(in));
            JSONObject json;
            try {
                json = new JSONObject(body);
            } catch (JSONException e) {
                // A body that is not a JSON object (an HTML error page, or empty) gives 2116 with
                // the HTTP code in the message.
                throw new ArrownockException("Bad reply from IM server (" + code + ")", 2116);
            }
            JSONObject meta = json.optJSONObject("meta");
            // Success needs all three: HTTP 200, a meta object, and meta.status "ok". For example,
            // a 401 whose meta has code 401 throws code 401, which ConnectionManager takes as the
            // end of the session; a meta without a code gives 2116.
            if (code != 200 || meta == null || !"ok".equals(meta.optString("status"))) {
                throw new ArrownockException(meta == null ? "IM server error " + code : meta.optString("message"),
                        meta == null ? 2116 : meta.optInt("code", 2116));
            }
            JSONObject response = json.optJSONObject("response");
            // A success without a response gives an empty object, so callers' optX reads return
            // defaults and their getX reads throw JSONException.
            return response == null ? new JSONObject() : response;
        } catch (IOException e) {
            // Timeouts, cut connections and unreachable hosts all become code 2116, keeping the
            // cause.
            throw new ArrownockException(String.valueOf(e.getMessage()), e, 2116);
        } finally {
            if (connection != null) {
                // Runs on success and failure alike, so the tracked set holds only requests still
                // in flight.
                connectionManager.untrack(connection);
                connection.disconnect();
            }
        }
    }

    /** Where the IM server answers: the manifest's meta-data com.dorrevex.im.SERVER or the default. */
    String getServerAddress(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // Read on every request, not cached. A meta-data value that is not a string reads as
            // null and falls back to the default.
            if (info.metaData != null && info.metaData.getString("com.dorrevex.im.SERVER") != null) {
                return info.metaData.getString("com.dorrevex.im.SERVER");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // the default then
        }
        return DEFAULT_SERVER;
    }

    /** name=value&... with both sides URL-encoded. */
    static String buildQuery(List<NameValuePair> ps) {
        // For example, [(name, "a b"), (topic_id, null)] gives name=a+b&topic_id=. A null value is
        // sent empty here, whereas form drops it.
        StringBuilder sb = new StringBuilder();
        try {
            for (NameValuePair p : ps) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is never reached in practice.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    static String readStream(BufferedInputStream in) throws IOException {
        // Reads to the end in 4 KB chunks and closes the stream even on failure. The bytes are
        // decoded as UTF-8 only at the end, so a character split across two chunks stays whole.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        try {
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }

    void dispatch(AnIMMessage message) {
        // Runs on the connection thread, so a callback that blocks holds up the later events of
        // the batch and the next poll.
        for (IAnIMCallback callback : callbacks) {
            callback.receivedMessage(message);
        }
    }
}
