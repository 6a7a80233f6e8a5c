/*
 * Runs one connection for one client on its own daemon thread. It asks the IM server for a session
 * and endpoint, then long-polls that endpoint with the last handled sequence number, handing each
 * event to the client's callbacks and saving its seq before the next. Other threads wait for the
 * session through awaitSession, which loop and stop wake with notifyAll. stop ends the session at
 * the server, cuts tracked requests and interrupts the thread. Failed polls are retried after a
 * growing pause, while a 401 ends the connection; ArrownockIMClient makes a new instance for each
 * connect.
 */
package com.dorrevex.internals;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorrevex.exception.ArrownockException;
import com.dorrevex.im.AnIMMessage;
import com.dorrevex.im.AnIMMessageType;
import com.dorrevex.im.callback.IAnIMCallback;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one client's connection: opens a session at the server's endpoint, then long-polls it for
 * events (messages and notices) until stopped. Each event is delivered once: the sequence number
 * of the last one handled is kept per client and sent with the next poll. A dropped poll is
 * retried (state Problematic); a session the server no longer knows ends the connection.
 */
final class ConnectionManager {

    /**
     * Read timeout for a poll: if the server does not answer within 40 s, the poll fails and is
     * retried.
     */
    private static final int POLL_WAIT_MS = 40000;

    private final ArrownockIMClient client;
    /**
     * Requests in flight through client.request, from any thread, kept so stop can cut them. The
     * set is concurrent because pool threads and the connection thread add and remove at the same
     * time.
     */
    private final Set<HttpURLConnection> open = java.util.Collections.newSetFromMap(
            new ConcurrentHashMap<HttpURLConnection, Boolean>());
    private volatile ConnectionState state = ConnectionState.Disconnect;
    private volatile boolean running;
    private volatile String session;
    private volatile ServerEndpoint<String, Integer> endpoint;
    /**
     * The loop's thread, kept so stop can interrupt its backoff sleep.
     */
    private Thread thread;

    ConnectionManager(ArrownockIMClient client) {
        this.client = client;
    }

    ConnectionState state() {
        return state;
    }

    boolean isRunning() {
        return running;
    }

    String session() {
        return session;
    }

    /** Where the open session's polls (and status updates) go; null before the first session. */
    ServerEndpoint<String, Integer> endpoint() {
        return endpoint;
    }

    /** Waits up to ms for the session while the connection is being opened. */
    synchronized String awaitSession(long ms) {
        // Returns at once when a session exists or the manager is not running. Otherwise it waits
        // until loop or stop notifies or time runs out; for example, ms 5000 with no connect reply
        // within 5 s returns null.
        long end = System.currentTimeMillis() + ms;
        while (running && session == null && System.currentTimeMillis() < end) {
            try {
                // Waits at least 1 ms, since wait(0) would wait with no limit.
                wait(Math.max(1, end - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                // An interrupt stops the waiting and returns whatever session there is.
                break;
            }
        }
        return session;
    }

    void track(HttpURLConnection connection) {
        open.add(connection);
    }

    void untrack(HttpURLConnection connection) {
        open.remove(connection);
    }

    synchronized void start(final String clientId) {
        // Set before the thread starts, so an awaitSession called right after start waits instead
        // of returning null.
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop(clientId);
            }
        }, "anim-connection");
        thread.setDaemon(true);
        thread.start();
    }

    /** Ends the connection: the poll is cut and the server told the session is over. */
    void stop() {
        String ended;
        synchronized (this) {
            // Only the first stop acts; later ones return at once.
            if (!running) {
                return;
            }
            running = false;
            // The session is taken and cleared under the lock, so waiters wake and see null, and
            // loop's next check of running ends it.
            ended = session;
            session = null;
            notifyAll();
        }
        // The server ends the session (and answers the waiting poll) before any socket is cut.
        if (ended != null) {
            List<NameValuePair> ps = new ArrayList<NameValuePair>();
            ps.add(new BasicNameValuePair("session", ended));
            try {
                client.request("POST", "/v1/im/disconnect.json", ps);
            } catch (ArrownockException e) {
                // unreachable server: the poll is cut below
            }
        }
        // Cuts every tracked request made while this was the client's manager, pool calls
        // included, not only the poll; those requests then fail with code 2116.
        for (HttpURLConnection connection : open) {
            connection.disconnect();
        }
        if (thread != null) {
            // Wakes loop from its backoff sleep, after which it returns.
            thread.interrupt();
        }
        setState(ConnectionState.Disconnect, null);
    }

    private void setState(ConnectionState newState, ArrownockException e) {
        // A repeat of the same state without an error is not announced. An error is always
        // announced, so two failures in a row both reach the callbacks as Problematic.
        if (state == newState && e == null) {
            return;
        }
        state = newState;
        for (IAnIMCallback callback : client.callbacks) {
            callback.statusChanged(newState, e);
        }
    }

    private void loop(String clientId) {
        // Kept in the app's private preferences, so a later connection for the same client resumes
        // after the last event handled.
        SharedPreferences prefs = client.context.getSharedPreferences("dorrevex_im", Context.MODE_PRIVATE);
        String seqKey = "seq_" + clientId;
        int failures = 0;
        while (running) {
            try {
                // Only the first pass opens a session; failed polls keep the session and poll
                // again with it.
                if (session == null) {
                    setState(ConnectionState.Connecting, null);
                    List<NameValuePair> ps = new ArrayList<NameValuePair>();
                    ps.add(new BasicNameValuePair("client_id", clientId));
                    JSONObject reply = client.request("POST", "/v1/im/connect.json", ps);
                    // Checked under the lock: if stop ran while the connect request was out, the
                    // new session is dropped and not announced.
                    synchronized (this) {
                        if (!running) {
                            return;
                        }
                        // The endpoint is set before the session, so anyone who sees the session
                        // also sees its endpoint. The port defaults to 443.
                        endpoint = new ServerEndpoint<String, Integer>(reply.getString("host"), reply.optInt("port", 443));
                        session = reply.getString("session");
                        notifyAll();
                    }
                    setState(ConnectionState.Connected, null);
                }
                List<NameValuePair> ps = new ArrayList<NameValuePair>();
                ps.add(new BasicNameValuePair("client_id", clientId));
                ps.add(new BasicNameValuePair("session", session));
                // since is the seq of the last event handled, or 0 for a client never seen, so
                // events already handled are not asked for again.
                ps.add(new BasicNameValuePair("since", String.valueOf(prefs.getLong(seqKey, 0))));
                // Port 443 is not written: host h with port 8080 gives h:8080, while port 443
                // gives just h.
                String server = endpoint.port == 443 ? endpoint.host : endpoint.host + ":" + endpoint.port;
                JSONArray events = client.request("GET", server, "/v1/im/poll.json", ps, POLL_WAIT_MS)
                        .getJSONArray("events");
                failures = 0;
                // After a Problematic pass, the first good poll announces Connected again.
                if (state != ConnectionState.Connected) {
                    setState(ConnectionState.Connected, null);
                }
                // Once stopped, the rest of the batch is neither delivered nor saved.
                for (int i = 0; i < events.length() && running; i++) {
                    JSONObject event = events.getJSONObject(i);
                    deliver(event);
                    // The seq is saved after delivery, with commit, so it is stored before the
                    // next event. An event whose delivery throws is not saved, and the next poll
                    // asks for it again.
                    prefs.edit().putLong(seqKey, event.getLong("seq")).commit();
                }
            } catch (Exception e) {
                // Failures caused by stop, such as the cut poll, end the loop without a state
                // change.
                if (!running) {
                    return;
                }
                ArrownockException error = e instanceof ArrownockException ? (ArrownockException) e
                        : new ArrownockException(String.valueOf(e.getMessage()), e, 2116);
                // 401 means the server ended the session. running is cleared so awaitSession
                // returns null and the next connect makes a new manager.
                if (error.getErrorCode() == 401) {
                    // The server ended the session: this connection is over.
                    synchronized (this) {
                        running = false;
                        session = null;
                        notifyAll();
                    }
                    setState(ConnectionState.Disconnect, error);
                    return;
                }
                setState(ConnectionState.Problematic, error);
                failures++;
                try {
                    // The pause grows by 500 ms per failure in a row, capped at 5 s: 500, 1000,
                    // 1500 and so on, reaching 5000 at the tenth failure.
                    Thread.sleep(Math.min(5000, 500L * failures));
                } catch (InterruptedException ie) {
                    // In the code shown, only stop interrupts this thread, so the loop ends.
                    return;
                }
            }
        }
    }

    private void deliver(JSONObject event) throws Exception {
        // Any type other than "message" goes to receivedNotice together with the raw event.
        String type = event.getString("type");
        if (!"message".equals(type)) {
            for (IAnIMCallback callback : client.callbacks) {
                callback.receivedNotice(type, event);
            }
            return;
        }
        Map<String, String> customData = null;
        JSONObject custom = event.optJSONObject("customData");
        if (custom != null) {
            customData = new HashMap<String, String>();
            for (Iterator<String> keys = custom.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // The values were TextCodec-encoded by the sender, as in send.
                customData.put(key, TextCodec.decode(custom.getString(key)));
            }
        }
        // Anything other than "text", a missing content_type included, is treated as binary, and
        // its message is Base64-decoded.
        boolean text = "text".equals(event.optString("content_type"));
        client.dispatch(new AnIMMessage(text ? AnIMMessageType.AnIMTextMessage : AnIMMessageType.AnIMBinaryMessage,
                event.getString("msg_id"), event.getString("topic_id"),
                text ? TextCodec.decode(event.getString("message")) : null,
                text ? null : BinaryCodec.decode(event.getString("message")),
                text ? null : event.optString("fileType"), event.getString("from"),
                event.has("to") ? event.getString("to") : null,
                event.getLong("timestamp"), customData));
    }
}
