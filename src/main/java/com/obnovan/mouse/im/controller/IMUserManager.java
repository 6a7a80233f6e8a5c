/*
 * Keeps the signed-in IM user, and the users and friends around them, in step across the session,
 * the local User and Friend tables and the social server. Every server call goes through get or
 * post, which add the app key. Each reply goes to a Reply, which calls ok with the response object
 * or failed with the whole reply; a network error becomes a made-up fail reply. Users from any
 * reply are merged through store, one at a time under the User class lock. The current user is
 * cached in a field and reloaded from the table for the session's client id when the field is
 * empty, so friend calls need a login first.
 */
package com.obnovan.mouse.im.controller;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.dorrevex.social.IAnSocialCallback;
import com.obnovan.mouse.MouseApplication;
import com.obnovan.mouse.R;
import com.obnovan.mouse.im.activity.ChatActivity;
import com.obnovan.mouse.im.model.Chat;
import com.obnovan.mouse.im.model.Friend;
import com.obnovan.mouse.im.model.User;
import com.obnovan.mouse.im.photo.UserSession;
import com.obnovan.utils.Logger;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.OkHttpRequestBuilder;
import com.zhy.http.okhttp.callback.StringCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

/**
 * The signed-in IM user and the users and friends around them: the session (login, logout, the
 * current user), the local User/Friend tables, and the social server's users, friends and friend
 * requests. Callbacks run on the main thread.
 */
public class IMUserManager {

    /**
     * Base of every social path; get and post append the path to it.
     */
    public static final String SOCIAL_URL = "http://cloud.dorrevex.com/v2/";

    public interface FriendListCallback {
        void onFriendsLoaded(List<Friend> friends);
    }

    public interface UserListCallback {
        void onUsersLoaded(List<User> users);
    }

    /** A friend request someone sent to the signed-in user. */
    public static class FriendRequest {
        public String requestId;
        public User from;
        public long createdAt;
    }

    public interface FriendRequestCallback {
        void onRequestsLoaded(List<FriendRequest> requests);

        void onError(String reason);
    }

    /**
     * Replaced whenever the application context differs, so the singleton never keeps an older
     * context.
     */
    private static IMUserManager instance;

    private final Context app;
    /**
     * Cache of the signed-in user: null until set or lazily read by getCurrentUser, and cleared by
     * logout.
     */
    private User currentUser;

    private IMUserManager(Context app) {
        this.app = app;
    }

    public static synchronized IMUserManager getInstance(Context context) {
        // The running application's instance, also for a context of an earlier one.
        Context app = MouseApplication.getInstance() != null ? MouseApplication.getInstance() : context.getApplicationContext();
        // Compared by identity, so a new application object gives a fresh manager and drops the
        // cached current user.
        if (instance == null || instance.app != app) {
            instance = new IMUserManager(app);
        }
        return instance;
    }

    // ---- session ----

    /** Signs the IM user in: kept as the current user and connected. */
    public void login(User user, String password) {
        saveUser(user, password);
    }

    /**
     * Keeps the user (bound by the backend's /arrownock/login) as the signed-in IM user, connects
     * it and refreshes its profile from the social server. The password is not needed: the
     * binding is the backend's.
     */
    public void saveUser(User user, String password) {
        // Stored first, so the session, the cache and the connection all use the merged row rather
        // than the caller's object.
        User stored = store(user);
        UserSession.getInstance(app).login(stored.userId, stored.clientId);
        setCurrentUser(stored);
        IMManager.getInstance(app).connect(stored.clientId);
        get("users/get.json").addParams("client_id", stored.clientId).build().execute(new Reply() {
            @Override
            void ok(JSONObject response) throws JSONException {
                // A blank nickname is made null before the merge.
                User fresh = new User(response.getJSONObject("user"));
                // The app's nickname stays unless the server has one.
                if (fresh.nickname == null || fresh.nickname.length() == 0) {
                    fresh.nickname = null;
                }
                // The reply can arrive after a logout or another login; only a reply for the
                // session's current client replaces the cached user.
                if (fresh.clientId.equals(UserSession.getInstance(app).getClientId())) {
                    setCurrentUser(store(fresh));
                }
            }
        });
    }

    /** Keeps a changed profile of a user in the local table. */
    public void saveUser(User user) {
        store(user);
    }

    /** Merges a user into its row; one at a time, so two threads never make two rows of a client. */
    static User store(User user) {
        // Locking on the class, not the instance, covers store calls from every manager object and
        // thread.
        synchronized (User.class) {
            return user.update();
        }
    }

    public User getCurrentUser() {
        // Lazy reload: the session can outlive the field, for instance after a process restart.
        // With no matching row this stays null and is tried again on the next call.
        if (currentUser == null && UserSession.getInstance(app).isLoggedIn()) {
            currentUser = getUserByClientId(UserSession.getInstance(app).getClientId());
        }
        return currentUser;
    }

    public void setCurrentUser(User user) {
        currentUser = user;
    }

    public User getUserByClientId(String clientId) {
        // executeSingle gives null when no row matches.
        return new Select().from(User.class).where("clientId = ? ", clientId).executeSingle();
    }

    /** Ends the IM session: disconnected, forgotten on this device. */
    public void logout() {
        IMManager.getInstance(app).disconnect(true);
        UserSession.getInstance(app).logout();
        // Cleared so the next getCurrentUser reads the new session instead of returning the old
        // user.
        currentUser = null;
    }

    // ---- users and friends ----

    private static String clientOf(User user) {
        // An empty string for no user, so requests still go out, with a blank client_id, instead
        // of throwing.
        return user == null ? "" : user.clientId;
    }

    /** The users of the social server, but the current user. */
    public void getUsers(final UserListCallback callback) {
        // Captured once, so the filter below uses the same id that was sent.
        final String me = clientOf(getCurrentUser());
        get("users/query.json").addParams("client_id", me).build().execute(new Reply() {
            @Override
            void ok(JSONObject response) throws JSONException {
                JSONArray array = response.getJSONArray("users");
                List<User> users = new ArrayList<User>();
                for (int i = 0; i < array.length(); i++) {
                    // Every listed user is stored, the current user too, but only the others are
                    // handed back.
                    User user = IMUserManager.store(new User(array.getJSONObject(i)));
                    if (!user.clientId.equals(me)) {
                        users.add(user);
                    }
                }
                callback.onUsersLoaded(users);
            }

            @Override
            void failed(JSONObject reply) {
                // Offline fallback: stored rows of other users that have a userId. With no current
                // user, me is empty and every such row passes.
                List<User> users = new Select().from(User.class).where("clientId != ? and userId is not null", me).execute();
                callback.onUsersLoaded(users);
            }
        });
    }

    /**
     * The current user's friends (mutual or asked), from the server into the local tables; when
     * the server cannot be reached, as the tables hold them.
     */
    public void getFriends(final FriendListCallback callback) {
        final User me = getCurrentUser();
        // Without a signed-in user there is no client to ask for, so an empty list comes back at
        // once.
        if (me == null) {
            callback.onFriendsLoaded(new ArrayList<Friend>());
            return;
        }
        get("friends/list.json").addParams("client_id", me.clientId).build().execute(new Reply() {
            @Override
            void ok(JSONObject response) throws JSONException {
                JSONArray array = response.getJSONArray("friends");
                List<String> kept = new ArrayList<String>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    User user = IMUserManager.store(new User(item.getJSONObject("user")));
                    // A missing is_mutual reads as false, so such a friend is kept as one-sided.
                    me.addFriend(user.clientId, item.optBoolean("is_mutual"));
                    kept.add(user.clientId);
                }
                // Rows the server no longer lists are deleted, so the table mirrors the reply; for
                // example, stored A, B, C with A, C listed leaves A, C.
                for (Friend friend : storedFriends(me)) {
                    if (!kept.contains(friend.targetClientId)) {
                        friend.delete();
                    }
                }
                // Read back from the table rather than built from the reply, so the callback gets
                // Friend rows as addFriend stored them.
                callback.onFriendsLoaded(storedFriends(me));
            }

            @Override
            void failed(JSONObject reply) {
                // A network or server failure still answers with the friends last stored.
                callback.onFriendsLoaded(storedFriends(me));
            }
        });
    }

    private static List<Friend> storedFriends(User me) {
        return new Select().from(Friend.class).where("userClientId = ?", me.clientId).execute();
    }

    /** Asks user to be the current user's friend; kept as a one-sided friend until accepted. */
    public void addFriend(final User user, final IAnSocialCallback callback) {
        final User me = getCurrentUser();
        post("friends/requests/send.json").addParams("client_id", clientOf(me))
                .addParams("target_client_id", user.clientId).build().execute(new Reply() {
            @Override
            void ok(JSONObject response) {
                // is_mutual from the reply, false when missing, decides whether the stored friend
                // is mutual.
                me.addFriend(user.clientId, response.optBoolean("is_mutual"));
                // reply is the whole parsed reply, which onResponse sets before calling ok.
                callback.onSuccess(reply);
            }

            @Override
            void failed(JSONObject reply) {
                // The server's meta message, or a fixed text when the reply has no meta, is shown
                // as a toast before the caller hears of the failure.
                Toast.makeText(app, reply.optJSONObject("meta") == null ? "请求失败"
                        : reply.optJSONObject("meta").optString("message"), Toast.LENGTH_SHORT).show();
                callback.onFailure(reply);
            }
        });
    }

    /** The friend requests waiting for the current user's answer. */
    public void getFriendRequests(final FriendRequestCallback callback) {
        get("friends/requests/list.json").addParams("client_id", clientOf(getCurrentUser())).build().execute(new Reply() {
            @Override
            void ok(JSONObject response) throws JSONException {
                JSONArray array = response.getJSONArray("requests");
                List<FriendRequest> requests = new ArrayList<FriendRequest>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    FriendRequest request = new FriendRequest();
                    // One bad item fails the whole call: the JSONException reaches onResponse,
                    // which passes an empty object to failed, so onError gets an empty reason.
                    request.requestId = item.getString("id");
                    request.from = IMUserManager.store(new User(item.getJSONObject("from")));
                    // optLong gives 0 when created_at is missing.
                    request.createdAt = item.optLong("created_at");
                    requests.add(request);
                }
                callback.onRequestsLoaded(requests);
            }

            @Override
            void failed(JSONObject reply) {
                callback.onError(reply.optJSONObject("meta") == null ? "" : reply.optJSONObject("meta").optString("message"));
            }
        });
    }

    /** Accepts (both become friends) or rejects a request. */
    public void answerFriendRequest(final FriendRequest request, final boolean accept, final IAnSocialCallback callback) {
        final User me = getCurrentUser();
        post(accept ? "friends/requests/approve.json" : "friends/requests/reject.json")
                .addParams("client_id", clientOf(me)).addParams("request_id", request.requestId).build()
                .execute(new Reply() {
                    @Override
                    void ok(JSONObject response) {
                        // Only an acceptance adds a friend; a rejection changes no local row.
                        if (accept) {
                            me.addFriend(request.from.clientId, true);
                        }
                        callback.onSuccess(reply);
                    }

                    @Override
                    void failed(JSONObject reply) {
                        callback.onFailure(reply);
                    }
                });
    }

    /** Fetches a user not kept yet (e.g. the sender of a message) into the local table. */
    void loadUser(String clientId) {
        get("users/get.json").addParams("client_id", clientId).build().execute(new Reply() {
            @Override
            void ok(JSONObject response) throws JSONException {
                IMUserManager.store(new User(response.getJSONObject("user")));
                // Runs only after the user is stored; a failed fetch just logs through Reply's
                // default failed.
                IMManager.getInstance(app).userLoaded();
            }
        });
    }

    /** A friendship the server reported (accepted or ended by the other side). */
    void friendChanged(JSONObject userJson, boolean added) {
        User me = getCurrentUser();
        // Events with no user or with no one signed in are dropped.
        if (me == null || userJson == null) {
            return;
        }
        // The user is stored in both cases, even when the friendship ends.
        User user = IMUserManager.store(new User(userJson));
        if (added) {
            me.addFriend(user.clientId, true);
        } else {
            me.removeFriend(me.clientId, user.clientId);
        }
    }

    // ---- customer service ----

    /** Opens the chat with the service desk (客服). */
    public void openCustomerService(final Context context) {
        IMManager.getInstance(app).openDeskChat(new IMManager.DeskChatCallback() {
            @Override
            public void onChat(Chat chat) {
                Intent intent = new Intent(context, ChatActivity.class);
                intent.putExtra("chat", chat);
                // A context that is not an Activity has no task to start into, so Android requires
                // FLAG_ACTIVITY_NEW_TASK for it.
                if (!(context instanceof android.app.Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            }

            @Override
            public void onError(String reason) {
                // The reason is formatted into the app's error string.
                Toast.makeText(app, app.getString(R.string.im_customer_service_error, reason), Toast.LENGTH_SHORT).show();
            }
        });
    }

    // ---- the social server ----

    private OkHttpRequestBuilder<?> get(String path) {
        // Every call carries the app key; callers add client_id and the other parameters.
        return OkHttpUtils.get().url(SOCIAL_URL + path).addParams("key", app.getString(R.string.app_key));
    }

    private OkHttpRequestBuilder<?> post(String path) {
        return OkHttpUtils.post().url(SOCIAL_URL + path).addParams("key", app.getString(R.string.app_key));
    }

    /** A social reply: ok(response) when meta.status is "ok", else failed(whole reply). */
    private abstract static class Reply extends StringCallback {
        /**
         * The parsed reply from the last onResponse: null after a network error, an empty object
         * when the body is not JSON or ok throws.
         */
        JSONObject reply;

        abstract void ok(JSONObject response) throws JSONException;

        /**
         * Default for calls that need no failure handling: it only logs.
         */
        void failed(JSONObject reply) {
            Logger.debug("IMUserManager", "social call failed: " + reply);
        }

        @Override
        public void onError(Call call, Exception e, int id) {
            JSONObject error = new JSONObject();
            try {
                // A network error is shaped like a server failure, with a meta status and message,
                // so failed handlers read meta.message the same way in both cases.
                error.put("meta", new JSONObject().put("status", "fail").put("message", "网络错误，请稍后重试"));
            } catch (JSONException ignored) {
                // fixed keys
            }
            failed(error);
        }

        @Override
        public void onResponse(String response, int id) {
            try {
                reply = new JSONObject(response);
                // A missing meta throws into the catch; a meta whose status is anything but ok
                // falls through to failed with the reply.
                if ("ok".equals(reply.getJSONObject("meta").optString("status"))) {
                    // A missing response becomes an empty object, so ok never sees null.
                    ok(reply.optJSONObject("response") == null ? new JSONObject() : reply.getJSONObject("response"));
                    return;
                }
            } catch (JSONException e) {
                // Also reached when ok itself throws, so whatever ok already did stays done and
                // failed gets an empty object instead of the reply.
                reply = new JSONObject();
            }
            failed(reply);
        }
    }
}
