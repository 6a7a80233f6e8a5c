/*
 * Keeps one IM client per running application and acts as the app's chat layer over it. Messages
 * are stored in the local database, history pages are fetched by topic or from the service desk,
 * and incoming IM and desk events become stored rows. Every change ends in changed(), which
 * notifies the Observers with an UpdateType on whichever thread raised it; load results and
 * desk-chat answers are posted to the main thread. A send and its acknowledgement meet through the
 * message id. The IM path relies on the instance lock, and the desk path on the deskPending queue
 * for each group. Per-client queries return data only while currentClientId is set by the
 * constructor, connect or restoreState.
 */
package com.obnovan.mouse.im.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.activeandroid.query.Select;
import com.dorrevex.appo.desk.AnDesk;
import com.dorrevex.appo.desk.AnDeskMessage;
import com.dorrevex.appo.desk.AnDeskMessageType;
import com.dorrevex.appo.desk.Group;
import com.dorrevex.appo.desk.IAnDeskCallback;
import com.dorrevex.appo.desk.IAnDeskCreateSessionCallback;
import com.dorrevex.appo.desk.IAnDeskGetGroupsCallback;
import com.dorrevex.appo.desk.IAnDeskHistoryCallback;
import com.dorrevex.exception.ArrownockException;
import com.dorrevex.im.AnIMMessage;
import com.dorrevex.im.AnIMMessageType;
import com.dorrevex.im.callback.AnIMRemoveTopicCallbackData;
import com.dorrevex.im.callback.AnIMStatusUpdateCallbackData;
import com.dorrevex.im.callback.IAnIMCallback;
import com.dorrevex.im.callback.IAnIMHistoryCallback;
import com.dorrevex.im.callback.IAnIMTopicCallback;
import com.dorrevex.internals.ArrownockIMClient;
import com.dorrevex.internals.ConnectionState;
import com.obnovan.mouse.MouseApplication;
import com.obnovan.mouse.R;
import com.obnovan.mouse.im.model.Bulletin;
import com.obnovan.mouse.im.model.Chat;
import com.obnovan.mouse.im.model.Message;
import com.obnovan.mouse.im.model.User;
import com.obnovan.mouse.im.photo.UserSession;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;

/**
 * The app's IM layer over the IM client: the connection of the signed-in client, its chats and
 * their messages (kept on the device, history pages fetched from the server), topics, and the
 * service desk. Observers are told what changed with an UpdateType, on the IM thread.
 */
public class IMManager extends Observable implements IAnIMCallback, IAnDeskCallback {

    /**
     * The argument every observer receives, telling it which part of the data changed.
     */
    public enum UpdateType {
        Topic, FriendRequest, Friend, Chat, Bulletin, Connection
    }

    public interface JoinTopicCallback {
        void onSuccess(String topicId);

        void onError(ArrownockException e);
    }

    public interface MessageLoadCallback {
        void onMessagesLoaded(List<Message> messages);
    }

    /** What is needed to bring the connection back after the app was away (e.g. in the camera). */
    public static class State implements Serializable {
        /**
         * Only the client id is kept; restoreState reconnects with it.
         */
        final String clientId;

        State(String clientId) {
            this.clientId = clientId;
        }
    }

    /** Messages per history page. */
    public static final int PAGE_SIZE = 20;
    /** The pseudo client a desk chat is with. */
    static final String DESK_PREFIX = "desk:";

    /**
     * Replaced by getInstance when the application context changes.
     */
    private static IMManager instance;

    private final Context app;
    private final ArrownockIMClient client;
    /**
     * Used to post load results and desk answers to the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Written by connect, disconnect and restoreState, and read from IM callback threads, hence
     * volatile. Null means nobody is signed in, and the incoming-event handlers then return
     * without storing anything.
     */
    private volatile String currentClientId;
    /** The chat on screen: its incoming messages arrive read. */
    private volatile String activeChatKey;
    /**
     * Created on first use by desk() and dropped on logout; always read and written under the
     * instance lock.
     */
    private AnDesk desk;
    /** Desk messages waiting for messageSent, per group, oldest first. */
    private final Map<String, LinkedList<String>> deskPending = new HashMap<String, LinkedList<String>>();

    private IMManager(Context app) {
        this.app = app;
        client = new ArrownockIMClient(app, app.getString(R.string.app_key));
        // This instance receives the client's connection, message and notice events through the
        // IAnIMCallback methods below.
        client.addCallback(this);
        // The client signed in on this device, until a login or logout says otherwise.
        currentClientId = UserSession.getInstance(app).getClientId();
    }

    public static synchronized IMManager getInstance(Context context) {
        // The running application's instance, also for a context of an earlier one.
        Context app = MouseApplication.getInstance() != null ? MouseApplication.getInstance() : context.getApplicationContext();
        // A new instance is built when the application context differs from the stored one. The
        // old client is disconnected first, so it stops delivering events to an instance no one
        // uses.
        if (instance == null || instance.app != app) {
            if (instance != null) {
                instance.client.disconnect();
            }
            instance = new IMManager(app);
        }
        return instance;
    }

    // ---- connection ----

    public void connect(String clientId) {
        // Set before connecting, so events that arrive during the connect are stored for this
        // client.
        currentClientId = clientId;
        client.connect(clientId);
    }

    /** Closes the connection; logout also forgets the client, else restoreState can reopen it. */
    public void disconnect(boolean logout) {
        client.disconnect();
        // Without logout the id stays, so getCurrentState still captures it and restoreState can
        // reconnect. Logout also drops the desk, so the next user gets a desk built with their own
        // customer details.
        if (logout) {
            currentClientId = null;
            synchronized (this) {
                desk = null;
            }
        }
    }

    public String getCurrentClientId() {
        return currentClientId;
    }

    public boolean isConnected() {
        return client.currentStatus() == ConnectionState.Connected;
    }

    public State getCurrentState() {
        // May hold a null id; restoreState ignores such a state.
        return new State(currentClientId);
    }

    /** Reconnects the state's client when its connection is not open. */
    public void restoreState(State state) {
        if (state == null || state.clientId == null) {
            return;
        }
        currentClientId = state.clientId;
        ConnectionState status = client.currentStatus();
        // Reconnects only when the connection is down or going down. Connected or Connecting
        // leaves the client alone, and only the id is taken over.
        if (status == ConnectionState.Disconnect || status == ConnectionState.Disconnecting) {
            client.connect(state.clientId);
        }
    }

    // ---- topics ----

    public void joinTopic(final String clientId, String topicId, final JoinTopicCallback callback) {
        // The single client is wrapped in a one-element set.
        client.addClientsToTopic(topicId, new HashSet<String>(Collections.singleton(clientId)), new IAnIMTopicCallback() {
            @Override
            public void onSuccess(String topicId, long createdAt, long updatedAt) {
                // Observers are told before the caller's callback runs.
                changed(UpdateType.Topic);
                callback.onSuccess(topicId);
            }

            @Override
            public void onError(ArrownockException e) {
                callback.onError(e);
            }
        });
    }

    public void createTopic(String name, final IAnIMTopicCallback callback) {
        // The topic is created with an empty member set.
        client.createTopic(name, new HashSet<String>(), new IAnIMTopicCallback() {
            @Override
            public void onSuccess(String topicId, long createdAt, long updatedAt) {
                changed(UpdateType.Topic);
                callback.onSuccess(topicId, createdAt, updatedAt);
            }

            @Override
            public void onError(ArrownockException e) {
                callback.onError(e);
            }
        });
    }

    // ---- chats ----

    /** The 1:1 chat of the signed-in client with another client. */
    public Chat chatWith(String targetClientId) {
        // Only the owner and the target are set here. The chat returned by getFromTable for that
        // pair is the one used from then on.
        Chat chat = new Chat();
        chat.ownerClientId = currentClientId;
        chat.targetClientId = targetClientId;
        return chat.getFromTable();
    }

    /** The signed-in client's chats that have messages, the latest first. */
    public List<Chat> getChats() {
        if (currentClientId == null) {
            return new ArrayList<Chat>();
        }
        List<Chat> chats = new ArrayList<Chat>();
        // lastTime > 0 leaves out chat rows that never had a message stored or sent through touch.
        for (Chat chat : new Select().from(Chat.class).where("ownerClientId = ? and lastTime > 0", currentClientId).execute()) {
            if (chat.targetClientId == null && chat.topicId != null) {
                // A group topic's row: its topic (members unknown here) says which chat it is.
                chat.topic = new com.obnovan.mouse.im.model.Topic(chat.topicId, null);
            }
            chats.add(chat);
        }
        Collections.sort(chats, new java.util.Comparator<Chat>() {
            @Override
            public int compare(Chat a, Chat b) {
                // The latest first: a chat with lastTime 500 sorts before one with 200.
                return a.lastTime == b.lastTime ? 0 : a.lastTime > b.lastTime ? -1 : 1;
            }
        });
        return chats;
    }

    public int getUnreadCount(Chat chat) {
        // Counted by loading the matching rows and taking their size.
        return new Select().from(Message.class).where("ownerClientId = ? and chatKey = ? and unread = 1",
                chat.ownerClientId, chat.key()).execute().size();
    }

    /** Unread messages over all chats of the signed-in client. */
    public int getTotalUnreadCount() {
        if (currentClientId == null) {
            return 0;
        }
        return new Select().from(Message.class).where("ownerClientId = ? and unread = 1", currentClientId).execute().size();
    }

    /** The chat's messages kept on the device, oldest first. */
    public List<Message> getStoredMessages(Chat chat) {
        List<Message> messages = new Select().from(Message.class)
                .where("ownerClientId = ? and chatKey = ?", chat.ownerClientId, chat.key()).execute();
        Collections.sort(messages, new java.util.Comparator<Message>() {
            @Override
            public int compare(Message a, Message b) {
                // The oldest first. loadEarlierMessages depends on index 0 being the oldest stored
                // message.
                return a.timestamp == b.timestamp ? 0 : a.timestamp < b.timestamp ? -1 : 1;
            }
        });
        return messages;
    }

    /** Marks the chat's messages read; while active (not null) its new messages arrive read. */
    public void setActiveChat(Chat chat) {
        // Null clears the active chat. store compares each incoming message's chat key against
        // this value.
        activeChatKey = chat == null ? null : chat.key();
        if (chat != null) {
            boolean any = false;
            for (Message m : new Select().from(Message.class).where("ownerClientId = ? and chatKey = ? and unread = 1",
                    chat.ownerClientId, chat.key()).execute()) {
                m.unread = false;
                m.save();
                any = true;
            }
            // Observers hear about it only when at least one message actually changed.
            if (any) {
                changed(UpdateType.Chat);
            }
        }
    }

    /** The newest page of the chat's history merged into the stored messages, then all of them. */
    public void getMessages(Chat chat, MessageLoadCallback callback) {
        // 0 as the before value asks for the newest page.
        loadPage(chat, 0, callback);
    }

    /** The page of history before the oldest stored message merged in, then all of them. */
    public void loadEarlierMessages(Chat chat, MessageLoadCallback callback) {
        List<Message> stored = getStoredMessages(chat);
        // With the oldest stored message at time T, the page before T is fetched. With nothing
        // stored, this works like getMessages.
        loadPage(chat, stored.isEmpty() ? 0 : stored.get(0).timestamp, callback);
    }

    private void loadPage(final Chat chat, final long before, final MessageLoadCallback callback) {
        // Desk chats take their history from the desk, not from an IM topic.
        if (chat.deskGroupId != null) {
            deskHistory(chat, before, callback);
            return;
        }
        withTopic(chat, new Runnable() {
            @Override
            public void run() {
                // No topic could be found, so only the stored messages are delivered.
                if (chat.topicId == null) {
                    deliver(chat, callback);
                    return;
                }
                client.getTopicHistory(chat.topicId, PAGE_SIZE, before, new IAnIMHistoryCallback() {
                    @Override
                    public void onSuccess(List<AnIMMessage> messages, int totalPage) {
                        for (AnIMMessage m : messages) {
                            // History is stored with live false, so it never counts as unread. A
                            // message already kept under the same id is skipped.
                            store(chat, toMessage(m, chat.ownerClientId), false);
                        }
                        deliver(chat, callback);
                    }

                    @Override
                    public void onError(ArrownockException e) {
                        // The callback is called exactly once on either path, with whatever is
                        // stored.
                        deliver(chat, callback);
                    }
                });
            }
        });
    }

    private void deliver(final Chat chat, final MessageLoadCallback callback) {
        // Read on the calling thread; only the callback itself runs on the main thread.
        final List<Message> messages = getStoredMessages(chat);
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onMessagesLoaded(messages);
            }
        });
    }

    /** Runs then once the 1:1 chat knows its topic (fetched from the server on first use). */
    private void withTopic(final Chat chat, final Runnable then) {
        // Nothing to look up when the topic is already known, or for a group chat, which has no
        // target.
        if (chat.topicId != null || chat.targetClientId == null) {
            then.run();
            return;
        }
        client.getPrivateTopic(chat.targetClientId, new IAnIMTopicCallback() {
            @Override
            public void onSuccess(String topicId, long createdAt, long updatedAt) {
                // Set on the in-memory chat and on the stored row, so later calls for this pair
                // skip the lookup.
                chat.topicId = topicId;
                Chat row = chat.getFromTable();
                row.topicId = topicId;
                row.save();
                then.run();
            }

            @Override
            public void onError(ArrownockException e) {
                // On error, then still runs with topicId null, which callers treat as having no
                // topic.
                then.run();
            }
        });
    }

    /**
     * Sends a message the user wrote: it is kept as "sending" at once and becomes "sent" or
     * "failed" when the server answers; observers hear UpdateType.Chat each time.
     */
    public void send(final Chat chat, final Message message) {
        // The message is saved with a "local-" random id before anything goes out, so it shows at
        // once and has an id until the server's arrives.
        message.ownerClientId = chat.ownerClientId;
        message.fromClient = chat.ownerClientId;
        message.chatKey = chat.key();
        message.status = "sending";
        message.timestamp = System.currentTimeMillis();
        message.msgId = "local-" + java.util.UUID.randomUUID();
        message.save();
        // Moves the chat's lastTime forward, so the chat rises to the top of getChats.
        touch(chat, message.timestamp);
        changed(UpdateType.Chat);
        if (chat.deskGroupId != null) {
            sendToDesk(chat, message);
            return;
        }
        withTopic(chat, new Runnable() {
            @Override
            public void run() {
                if (chat.topicId == null) {
                    // No topic means nothing can be sent; the message stays failed under its local
                    // id.
                    setStatus(message, message.msgId, "failed", 0);
                    return;
                }
                message.topicId = chat.topicId;
                // The answer (messageSent) waits for the lock, so it finds the message by its new id.
                synchronized (IMManager.this) {
                    String id;
                    if ("text".equals(message.type)) {
                        id = client.sendMessage(chat.topicId, message.message, null);
                    } else {
                        Map<String, String> custom = new HashMap<String, String>();
                        if (message.fileURL != null) {
                            // Stored under "url", the same key toMessage reads back into fileURL.
                            custom.put("url", message.fileURL);
                        }
                        id = client.sendBinary(chat.topicId, message.content, message.type, custom);
                    }
                    // The client's id replaces the local one. Because status stays "sending",
                    // setStatus does not notify again; the change at the start already showed the
                    // message.
                    setStatus(message, id, "sending", 0);
                }
            }
        });
    }

    /**
     * Shares the instance lock with send's block, store and the IM messageSent, so an
     * acknowledgement cannot look for an id that is not saved yet.
     */
    private synchronized void setStatus(Message message, String msgId, String status, long timestamp) {
        message.msgId = msgId;
        message.status = status;
        // 0 keeps the local send time; an acknowledgement passes the server's time instead.
        if (timestamp > 0) {
            message.timestamp = timestamp;
        }
        message.save();
        if (!"sending".equals(status)) {
            changed(UpdateType.Chat);
        }
    }

    /**
     * lastTime only moves forward. With the row at 100 and a time of 90, nothing is saved, and the
     * in-memory chat follows the same maximum.
     */
    private void touch(Chat chat, long time) {
        Chat row = chat.getFromTable();
        if (time > row.lastTime) {
            row.lastTime = time;
            row.save();
        }
        chat.lastTime = Math.max(chat.lastTime, time);
    }

    /** Keeps a message once (by id); returns false when it was there already. */
    private boolean store(Chat chat, Message message, boolean live) {
        synchronized (this) {
            // Deduplicates by owner and msgId. A message that comes both live and in a history
            // page is stored only once.
            if (new Select().from(Message.class).where("ownerClientId = ? and msgId = ?", chat.ownerClientId, message.msgId)
                    .executeSingle() != null) {
                return false;
            }
            message.chatKey = chat.key();
            // A message is unread only when it arrived live, is not the user's own and does not
            // belong to the chat on screen.
            message.unread = live && !message.isMine() && !chat.key().equals(activeChatKey);
            message.save();
        }
        // Runs outside the lock, and only for newly stored messages.
        touch(chat, message.timestamp);
        return true;
    }

    private static Message toMessage(AnIMMessage m, String owner) {
        Message message = new Message();
        message.msgId = m.getMsgId();
        message.ownerClientId = owner;
        message.topicId = m.getTopicId();
        message.fromClient = m.getFrom();
        message.timestamp = m.getTimestamp();
        message.status = "sent";
        if (m.getType() == AnIMMessageType.AnIMTextMessage) {
            message.type = "text";
            message.message = m.getMessage();
        } else {
            // A binary message with no file type is treated as an image.
            message.type = m.getFileType() == null || m.getFileType().length() == 0 ? "image" : m.getFileType();
            message.content = m.getContent();
            // Reads the "url" entry that send puts into the custom data.
            message.fileURL = m.getCustomData() == null ? null : m.getCustomData().get("url");
        }
        return message;
    }

    private void changed(UpdateType type) {
        // Observable sends nothing unless setChanged is called first, so the two calls must stay
        // together and in this order.
        setChanged();
        notifyObservers(type);
    }

    // ---- the IM connection's events ----

    @Override
    public void receivedMessage(AnIMMessage m) {
        // Read once, so a logout during this handler cannot switch owners halfway.
        String owner = currentClientId;
        if (owner == null) {
            return;
        }
        Chat chat = new Chat();
        chat.ownerClientId = owner;
        // A message with a recipient belongs to a 1:1 chat, and the target is the other party.
        // With owner A, both "A to B" and "B to A" give target B.
        if (m.getTo() != null) {
            chat.targetClientId = owner.equals(m.getFrom()) ? m.getTo() : m.getFrom();
        } else {
            chat.topic = new com.obnovan.mouse.im.model.Topic(m.getTopicId(), null);
        }
        chat = chat.getFromTable();
        // The chat learns its topic from its first message, if it did not have one yet.
        if (chat.topicId == null) {
            chat.topicId = m.getTopicId();
            chat.save();
        }
        // Observers hear only about messages not already stored.
        if (store(chat, toMessage(m, owner), true)) {
            changed(UpdateType.Chat);
        }
        // An unknown sender's profile is fetched, and userLoaded notifies once it arrives.
        if (IMUserManager.getInstance(app).getUserByClientId(m.getFrom()) == null) {
            IMUserManager.getInstance(app).loadUser(m.getFrom());
        }
    }

    /** A user's profile arrived: chats and friend lists show it now. */
    void userLoaded() {
        changed(UpdateType.Chat);
    }

    @Override
    public synchronized void messageSent(String msgId, long timestamp, ArrownockException e) {
        // Looks the message up by id alone, across owners. It finds the id that send saved under
        // the lock.
        Message message = new Select().from(Message.class).where("msgId = ?", msgId).executeSingle();
        if (message != null) {
            setStatus(message, msgId, e == null ? "sent" : "failed", timestamp);
        }
    }

    @Override
    public void receivedNotice(String type, JSONObject data) {
        String owner = currentClientId;
        if (owner == null) {
            return;
        }
        // The sender's profile is stored before observers are told, so the request list can show
        // the sender's name.
        if ("friend_request".equals(type)) {
            if (data.optJSONObject("from") != null) {
                IMUserManager.store(new User(data.optJSONObject("from")));
            }
            changed(UpdateType.FriendRequest);
        } else if ("friend_added".equals(type) || "friend_removed".equals(type)) {
            // The boolean is true for an addition and false for a removal.
            IMUserManager.getInstance(app).friendChanged(data.optJSONObject("user"), "friend_added".equals(type));
            changed(UpdateType.Friend);
        } else if ("bulletin".equals(type)) {
            String id = data.optString("id");
            // A bulletin id already stored for this owner is not saved again, but observers are
            // told either way.
            if (new Select().from(Bulletin.class).where("ownerClientId = ? and bulletinId = ?", owner, id).executeSingle() == null) {
                Bulletin bulletin = new Bulletin();
                bulletin.bulletinId = id;
                bulletin.ownerClientId = owner;
                bulletin.title = data.optString("title");
                bulletin.content = data.optString("content");
                bulletin.timestamp = data.optLong("timestamp");
                bulletin.save();
            }
            changed(UpdateType.Bulletin);
        } else if (type.startsWith("desk_")) {
            // Desk notices are passed on only when a desk already exists; a notice never creates
            // one.
            AnDesk d = deskOrNull();
            if (d != null) {
                d.receivedNotice(type, data);
            }
        }
    }

    @Override
    public void statusChanged(ConnectionState state, ArrownockException e) {
        changed(UpdateType.Connection);
    }

    /** A removed topic's chat and its messages leave the device. */
    @Override
    public void removeTopic(AnIMRemoveTopicCallbackData data) {
        String owner = currentClientId;
        // Error results and events with nobody signed in change nothing.
        if (data.isError() || owner == null) {
            return;
        }
        // Only group rows, those with no target, are removed. Their messages are matched by a
        // chatKey of "topic:" followed by the topic id.
        for (Chat chat : new Select().from(Chat.class).where("ownerClientId = ? and topicId = ? and targetClientId is null",
                owner, data.getTopicId()).execute()) {
            for (Message m : new Select().from(Message.class).where("ownerClientId = ? and chatKey = ?", owner,
                    "topic:" + data.getTopicId()).execute()) {
                m.delete();
            }
            chat.delete();
        }
        // Observers are told even when no row matched.
        changed(UpdateType.Topic);
    }

    /** A status update that failed says the connection is in trouble: observers look at it again. */
    @Override
    public void statusUpdate(AnIMStatusUpdateCallbackData data) {
        changed(UpdateType.Connection);
    }

    // ---- the service desk ----

    public interface DeskChatCallback {
        void onChat(Chat chat);

        void onError(String reason);
    }

    /**
     * Returns the current desk without creating one; null when there is none.
     */
    private synchronized AnDesk deskOrNull() {
        return desk;
    }

    /**
     * Built once, from the current client id and, when the user's profile is known, the profile's
     * name and photo. Profile changes made later do not reach an existing desk.
     */
    private synchronized AnDesk desk() {
        if (desk == null) {
            User me = IMUserManager.getInstance(app).getCurrentUser();
            com.dorrevex.appo.desk.User customer = new com.dorrevex.appo.desk.User();
            customer.setId(currentClientId);
            if (me != null) {
                customer.setName(me.nickname);
                customer.setPhoto(me.userPhotoUrl);
            }
            desk = new AnDesk(customer, client, this);
        }
        return desk;
    }

    /** The chat with the service desk's first group, its session opened (answers on the main thread). */
    public void openDeskChat(final DeskChatCallback callback) {
        if (currentClientId == null) {
            // This error is given at once on the caller's thread; every later answer is posted to
            // the main thread.
            callback.onError("请先登录");
            return;
        }
        // Captured here, so the chat is built for the client that started the request even if the
        // sign-in changes before the answer.
        final String owner = currentClientId;
        desk().getGroups(new IAnDeskGetGroupsCallback() {
            @Override
            public void onSuccess(List<Group> groups) {
                if (groups.isEmpty()) {
                    fail(callback, "客服暂不可用");
                    return;
                }
                // Only the first group is ever used.
                final Group group = groups.get(0);
                desk().createSession(group.getId(), new IAnDeskCreateSessionCallback() {
                    @Override
                    public void onSuccess(String groupId, String sessionId, String accountId) {
                        // A pseudo user under the desk's client id carries the group's name, so
                        // the chat can show a name for its target.
                        User deskUser = new User();
                        deskUser.clientId = DESK_PREFIX + groupId;
                        deskUser.nickname = group.getName();
                        IMUserManager.store(deskUser);
                        Chat chat = new Chat();
                        chat.ownerClientId = owner;
                        chat.deskGroupId = groupId;
                        chat.targetClientId = DESK_PREFIX + groupId;
                        // Built from the same fields as deskChat, so this resolves to the same
                        // chat that incoming desk messages use.
                        final Chat row = chat.getFromTable();
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onChat(row);
                            }
                        });
                    }

                    @Override
                    public void onFailure(ArrownockException e) {
                        fail(callback, e.getMessage());
                    }
                });
            }

            @Override
            public void onFailure(ArrownockException e) {
                fail(callback, e.getMessage());
            }
        });
    }

    private void fail(final DeskChatCallback callback, final String reason) {
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(reason);
            }
        });
    }

    private Chat deskChat(String groupId) {
        Chat chat = new Chat();
        chat.ownerClientId = currentClientId;
        chat.deskGroupId = groupId;
        chat.targetClientId = DESK_PREFIX + groupId;
        return chat.getFromTable();
    }

    private void sendToDesk(Chat chat, Message message) {
        // One queue per group, in send order. The desk's messageSent takes the oldest entry, so
        // acknowledgements are paired with sends by arrival order alone.
        synchronized (deskPending) {
            LinkedList<String> queue = deskPending.get(chat.deskGroupId);
            if (queue == null) {
                queue = new LinkedList<String>();
                deskPending.put(chat.deskGroupId, queue);
            }
            queue.add(message.msgId);
        }
        if ("text".equals(message.type)) {
            // The desk send returns no id, which is why the queue above exists.
            desk().sendMessage(chat.deskGroupId, message.message);
        } else {
            desk().sendImage(chat.deskGroupId, message.content);
        }
    }

    private void deskHistory(final Chat chat, long before, final MessageLoadCallback callback) {
        desk().getHistory(chat.deskGroupId, PAGE_SIZE, before, new IAnDeskHistoryCallback() {
            @Override
            public void onSuccess(List<AnDeskMessage> conversation, int totalPage) {
                for (AnDeskMessage m : conversation) {
                    // Stored with live false, so history never counts as unread. Ids already kept
                    // are skipped.
                    store(chat, toMessage(chat, m), false);
                }
                deliver(chat, callback);
            }

            @Override
            public void onError(ArrownockException ex) {
                deliver(chat, callback);
            }
        });
    }

    private static Message toMessage(Chat chat, AnDeskMessage m) {
        Message message = new Message();
        message.msgId = m.getMsgId();
        message.ownerClientId = chat.ownerClientId;
        // The customer's own messages carry the customer's id; the desk's are from the chat's target.
        message.fromClient = chat.ownerClientId.equals(m.getAccountId()) ? chat.ownerClientId : chat.targetClientId;
        message.timestamp = m.getTimestamp();
        message.status = "sent";
        // Any desk message that is not an image is stored as text.
        if (m.getType() == AnDeskMessageType.Image) {
            message.type = "image";
            message.content = m.getData();
        } else {
            message.type = "text";
            message.message = m.getMessage();
        }
        return message;
    }

    @Override
    public void receivedImage(String groupId, String accountId, byte[] data, long timestamp, String senderAccountId, String senderName) {
        // Builds the id from group, time and sender, such as "g1:1000:acc7". The desk's
        // messageSent gives the user's own sent message the same kind of id, with the current
        // client as sender. An echo from that sender at the same time therefore matches and is
        // stored only once.
        receivedDesk(new AnDeskMessage(AnDeskMessageType.Image, groupId + ":" + timestamp + ":" + senderAccountId,
                groupId, senderAccountId, senderName, null, data, timestamp));
    }

    @Override
    public void receivedMessage(String groupId, String accountId, String message, long timestamp, String senderAccountId, String senderName) {
        receivedDesk(new AnDeskMessage(AnDeskMessageType.Text, groupId + ":" + timestamp + ":" + senderAccountId,
                groupId, senderAccountId, senderName, message, null, timestamp));
    }

    private void receivedDesk(AnDeskMessage m) {
        // Desk messages that arrive while nobody is signed in are dropped.
        if (currentClientId == null) {
            return;
        }
        Chat chat = deskChat(m.getGroupId());
        if (store(chat, toMessage(chat, m), true)) {
            changed(UpdateType.Chat);
        }
    }

    @Override
    public void accountAddedToSession(String groupId, String accountId, String sessionId, String accountName, long timestamp) {
        User agent = new User();
        // Records the agent's name under the group's pseudo client id.
        agent.clientId = DESK_PREFIX + groupId;
        agent.userName = accountName;
        IMUserManager.store(agent);
    }

    @Override
    public void sessionClosed(String sessionId, String groupId, long timestamp) {
        if (currentClientId == null) {
            return;
        }
        Message notice = new Message();
        // The id comes from the session, so a repeated close event for the same session is stored
        // only once.
        notice.msgId = "closed:" + sessionId;
        notice.ownerClientId = currentClientId;
        notice.fromClient = DESK_PREFIX + groupId;
        // Stored as a "notice" message with fixed text, marking the end of the session in the
        // chat.
        notice.type = "notice";
        notice.message = "会话已结束";
        notice.timestamp = timestamp;
        Chat chat = deskChat(groupId);
        if (store(chat, notice, true)) {
            changed(UpdateType.Chat);
        }
    }

    @Override
    public void messageSent(String groupId, long timestamp, Exception exception) {
        String msgId;
        synchronized (deskPending) {
            LinkedList<String> queue = deskPending.get(groupId);
            // Takes the oldest pending id for the group. Null means nothing is waiting, and the
            // event is ignored.
            msgId = queue == null ? null : queue.poll();
        }
        if (msgId == null) {
            return;
        }
        Message message = new Select().from(Message.class).where("msgId = ?", msgId).executeSingle();
        if (message != null) {
            // On success the message takes the id group:time:client, such as "g1:1000:c9",
            // together with the server's time. On failure it keeps its local id and is marked
            // failed.
            setStatus(message, exception == null ? groupId + ":" + timestamp + ":" + message.ownerClientId : msgId,
                    exception == null ? "sent" : "failed", timestamp);
        }
    }
}
