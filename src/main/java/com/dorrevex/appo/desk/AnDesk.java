/*
 * Every outgoing call queues a task on a private executor with at most one worker, so tasks run
 * strictly in submission order and the caller never waits on the network. Each task builds its
 * parameters with params, which always puts the customer's client_id first, calls client.request
 * and turns the JSON answer into model objects or callback arguments. Answers to getGroups,
 * createSession and getHistory go to the per-call callback; the results of sends and all incoming
 * notices go to the callback given at construction. Unlike the rest, receivedNotice runs on
 * whatever thread calls it.
 */
package com.dorrevex.appo.desk;

import com.dorrevex.exception.ArrownockException;
import com.dorrevex.internals.ArrownockIMClient;
import com.dorrevex.internals.BinaryCodec;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The customer-service desk for one customer, over the IM client: groups (desks), a session with
 * a group's agent, messages both ways and the conversation's history. The customer is known to
 * the desk by the IM client id (user's id); the desk's answers arrive as IM notices "desk_*",
 * which the IM client's owner hands to receivedNotice. Calls run off the caller's thread, one
 * after the other, so sends keep their order.
 */
public class AnDesk {

    private final User user;
    private final ArrownockIMClient client;
    private final IAnDeskCallback callback;
    /**
     * Core size 0 with an unbounded queue: the executor starts one worker when none exists and
     * queues the rest behind it. The idle worker ends after 30 seconds and, as a daemon, never
     * keeps the process alive.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "andesk");
            t.setDaemon(true);
            return t;
        }
    });

    public AnDesk(User user, ArrownockIMClient client, IAnDeskCallback callback) {
        this.user = user;
        this.client = client;
        this.callback = callback;
    }

    private List<NameValuePair> params(String... pairs) {
        List<NameValuePair> ps = new ArrayList<NameValuePair>();
        ps.add(new BasicNameValuePair("client_id", user.getId()));
        // Takes the arguments in pairs, name then value; an odd trailing element is dropped, e.g.
        // params("a","1","b") yields client_id and a=1.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            ps.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
        }
        return ps;
    }

    public void getGroups(final IAnDeskGetGroupsCallback cb) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A missing groups array or group id fails the whole call with code 2116; name
                    // and tags are optional, and a missing tags array gives an empty list.
                    JSONArray array = client.request("GET", "/v1/desk/groups.json", params()).getJSONArray("groups");
                    List<Group> groups = new ArrayList<Group>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject g = array.getJSONObject(i);
                        Group group = new Group();
                        group.setId(g.getString("id"));
                        group.setName(g.optString("name"));
                        List<String> tags = new ArrayList<String>();
                        JSONArray t = g.optJSONArray("tags");
                        for (int j = 0; t != null && j < t.length(); j++) {
                            tags.add(t.getString(j));
                        }
                        group.setTags(tags);
                        groups.add(group);
                    }
                    // cb runs on the executor's andesk thread, not the caller's.
                    cb.onSuccess(groups);
                } catch (ArrownockException e) {
                    cb.onFailure(e);
                } catch (JSONException e) {
                    cb.onFailure(new ArrownockException(e.getMessage(), 2116));
                }
            }
        });
    }

    /** Opens (or reopens) the customer's session with a group; the group's agent is named in the answer. */
    public void createSession(final String groupId, final IAnDeskCreateSessionCallback cb) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null name or photo is sent as an empty string, so the server always gets
                    // both fields.
                    JSONObject s = client.request("POST", "/v1/desk/sessions/create.json", params("group_id", groupId,
                            "name", user.getName() == null ? "" : user.getName(),
                            "photo", user.getPhoto() == null ? "" : user.getPhoto())).getJSONObject("session");
                    // The answer must hold a session with group_id, id and account_id; a missing
                    // one fails the call instead of passing null.
                    cb.onSuccess(s.getString("group_id"), s.getString("id"), s.getString("account_id"));
                } catch (ArrownockException e) {
                    cb.onFailure(e);
                } catch (JSONException e) {
                    cb.onFailure(new ArrownockException(e.getMessage(), 2116));
                }
            }
        });
    }

    public void sendMessage(String groupId, String message) {
        send(groupId, params("group_id", groupId, "type", "text", "message", message));
    }

    public void sendImage(String groupId, byte[] data) {
        // The bytes travel as text in the data param, made by BinaryCodec.encode; toMessage
        // reverses this with BinaryCodec.decode.
        send(groupId, params("group_id", groupId, "type", "image", "data", BinaryCodec.encode(data)));
    }

    private void send(final String groupId, final List<NameValuePair> ps) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Success reports the server's timestamp and a null error. Both failure kinds
                    // report the local clock and the raw exception; the JSONException is not
                    // wrapped, unlike in the other calls.
                    long timestamp = client.request("POST", "/v1/desk/messages/send.json", ps).getLong("timestamp");
                    callback.messageSent(groupId, timestamp, null);
                } catch (ArrownockException e) {
                    callback.messageSent(groupId, System.currentTimeMillis(), e);
                } catch (JSONException e) {
                    callback.messageSent(groupId, System.currentTimeMillis(), e);
                }
            }
        });
    }

    /** Up to limit messages of the conversation before timestamp (0 = the newest), oldest first. */
    public void getHistory(final String groupId, final int limit, final long timestamp, final IAnDeskHistoryCallback cb) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject r = client.request("GET", "/v1/desk/messages/history.json", params("group_id", groupId,
                            "limit", String.valueOf(limit), "timestamp", String.valueOf(timestamp)));
                    JSONArray array = r.getJSONArray("messages");
                    List<AnDeskMessage> messages = new ArrayList<AnDeskMessage>();
                    for (int i = 0; i < array.length(); i++) {
                        messages.add(toMessage(array.getJSONObject(i)));
                    }
                    // total_page defaults to 1 when the answer omits it.
                    cb.onSuccess(messages, r.optInt("total_page", 1));
                } catch (ArrownockException e) {
                    cb.onError(e);
                } catch (JSONException e) {
                    cb.onError(new ArrownockException(e.getMessage(), 2116));
                }
            }
        });
    }

    private static AnDeskMessage toMessage(JSONObject m) throws JSONException {
        // Only the type "image" gives an image; any other or missing type is read as text, e.g.
        // {"type":"file"} yields a Text message.
        boolean image = "image".equals(m.optString("type"));
        // msg_id, group_id, account_id and timestamp are required, and so is data for images;
        // account_name and message fall back to empty strings.
        return new AnDeskMessage(image ? AnDeskMessageType.Image : AnDeskMessageType.Text, m.getString("msg_id"),
                m.getString("group_id"), m.getString("account_id"), m.optString("account_name"),
                image ? null : m.optString("message"), image ? BinaryCodec.decode(m.getString("data")) : null,
                m.getLong("timestamp"));
    }

    /** A desk notice from the IM connection: desk_message, desk_account_added or desk_session_closed. */
    public void receivedNotice(String type, JSONObject data) {
        try {
            // Types other than these three fall through with no callback.
            if ("desk_message".equals(type)) {
                AnDeskMessage m = toMessage(data);
                if (m.getType() == AnDeskMessageType.Image) {
                    // The second argument is always this desk's own user id, never a value taken
                    // from the notice.
                    callback.receivedImage(m.getGroupId(), user.getId(), m.getData(), m.getTimestamp(),
                            m.getAccountId(), m.getAccountName());
                } else {
                    callback.receivedMessage(m.getGroupId(), user.getId(), m.getMessage(), m.getTimestamp(),
                            m.getAccountId(), m.getAccountName());
                }
            } else if ("desk_account_added".equals(type)) {
                callback.accountAddedToSession(data.getString("group_id"), data.getString("account_id"),
                        data.getString("session_id"), data.optString("account_name"), data.getLong("timestamp"));
            } else if ("desk_session_closed".equals(type)) {
                callback.sessionClosed(data.getString("session_id"), data.getString("group_id"), data.getLong("timestamp"));
            }
        } catch (JSONException e) {
            // a notice this desk cannot read is dropped
        }
    }
}
