/*
 * Loads the social server's circles and their posts, joins a user to a circle and likes a post.
 * Every call goes through handler, which parses the reply and calls the Reply's onOk with the
 * response object and meta only when meta.status is ok, and otherwise onFail with a message.
 * Circles from any load or join go into a static map shared by all instances, which getRoom reads.
 * Paging state belongs to the instance: loadPosts resets it and asks for page 1, loadMorePosts
 * asks for the page after the last one that succeeded, and hasMore compares the posts loaded with
 * the server's total.
 */
package com.obnovan.mouse.im.controller;

import android.content.Context;

import com.obnovan.mouse.R;
import com.obnovan.mouse.im.model.Post;
import com.obnovan.mouse.im.model.Room;
import com.obnovan.mouse.im.model.User;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.callback.StringCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * The topic circles and their posts on the social server (cloud.dorrevex.com/v2, keyed by the
 * app key). Every reply is {"meta":{"status","code","message",...},"response":{...}}; callbacks run
 * on the main thread.
 */
public class PostController {

    public static final String SOCIAL_URL = "http://cloud.dorrevex.com/v2/";
    /** Posts per page of a wall or of a user's posts. */
    public static final int PAGE_SIZE = 10;

    /** Circles seen by the last load, by id. */
    private static final Map<String, Room> rooms = new HashMap<String, Room>();

    private final Context context;
    /**
     * Read once at construction; every request sends it as key.
     */
    private final String key;
    /** Paging of the last loadPosts / loadMorePosts: the page loaded, the posts so far, the total. */
    private int page;
    /**
     * Posts counted across the pages loaded since the last first page.
     */
    private int loaded;
    /**
     * meta.total of the last page, or loaded when the server sends none.
     */
    private int total;

    public interface RoomListCallback {
        void onSuccess(List<Room> rooms);

        void onError(String error);
    }

    public interface PostCallback {
        void onSuccess(List<Post> posts);

        void onFailure(String error);
    }

    public interface JoinRoomCallback {
        void onSuccess(String roomId);

        void onFailure(String alert);
    }

    public interface LikeCallback {
        void onSuccess(Post post);

        void onFailure(String error);
    }

    /** What a social call hands back: the reply's "response" object, or the failure message. */
    interface Reply {
        void onOk(JSONObject response, JSONObject meta) throws JSONException;

        void onFail(String message);
    }

    public PostController(Context context) {
        this.context = context;
        this.key = context.getString(R.string.app_key);
    }

    public Room getRoom(String roomId) {
        // Null for a circle that no load or join has returned since the map was filled; the map is
        // only in memory.
        return rooms.get(roomId);
    }

    /** Every circle, as the social server lists them. */
    public void loadRooms(final RoomListCallback callback) {
        OkHttpUtils.get().url(SOCIAL_URL + "circles/query.json")
                .addParams("key", key)
                .build()
                .execute(handler(new Reply() {
                    @Override
                    public void onOk(JSONObject response, JSONObject meta) throws JSONException {
                        JSONArray array = response.getJSONArray("circles");
                        List<Room> result = new ArrayList<Room>();
                        for (int i = 0; i < array.length(); i++) {
                            Room room = new Room(array.getJSONObject(i));
                            // Replaces any earlier Room with the same id; circles the server no
                            // longer lists stay in the map.
                            rooms.put(room.roomId, room);
                            result.add(room);
                        }
                        callback.onSuccess(result);
                    }

                    @Override
                    public void onFail(String message) {
                        callback.onError(message);
                    }
                }));
    }

    /** Adds the user to the circle's members; the cached room then lists the user too. */
    public void joinRoom(final String roomId, String userId, final JoinRoomCallback callback) {
        OkHttpUtils.post().url(SOCIAL_URL + "circles/join.json")
                .addParams("key", key)
                .addParams("circle_id", roomId)
                .addParams("user_id", userId)
                .build()
                .execute(handler(new Reply() {
                    @Override
                    public void onOk(JSONObject response, JSONObject meta) throws JSONException {
                        Room room = new Room(response.getJSONObject("circle"));
                        Room cached = rooms.get(room.roomId);
                        // An already cached room keeps its object, so anything holding it sees the
                        // new member list; only usersIds is copied over.
                        if (cached != null) {
                            cached.usersIds = room.usersIds;
                        } else {
                            rooms.put(room.roomId, room);
                        }
                        callback.onSuccess(room.roomId);
                    }

                    @Override
                    public void onFail(String message) {
                        callback.onFailure(message);
                    }
                }));
    }

    /**
     * First page of a circle's posts (roomId), or of one user's posts (roomId null, userId; userName
     * is the user's app id, sent along for the server's log), newest first.
     */
    public void loadPosts(String roomId, String userId, String userName, PostCallback callback) {
        // Reset before the request, so hasMore is false until page 1 arrives.
        page = 0;
        loaded = 0;
        total = 0;
        queryPosts(roomId, userId, userName, 1, callback);
    }

    /** The page after the last one loaded, with the same arguments as loadPosts. */
    public void loadMorePosts(String roomId, String userId, String userName, PostCallback callback) {
        // With no page loaded yet, page is 0 and this asks for page 1.
        queryPosts(roomId, userId, userName, page + 1, callback);
    }

    /** Whether the server holds posts beyond those loaded so far. */
    public boolean hasMore() {
        // For example, with a total of 23, after pages 1 and 2 loaded is 20 and more remain; after
        // page 3 loaded is 23 and none remain.
        return page > 0 && loaded < total;
    }

    private void queryPosts(String roomId, String userId, String userName, final int wanted,
                            final PostCallback callback) {
        GetBuilder builder = OkHttpUtils.get().url(SOCIAL_URL + "posts/query.json").addParams("key", key);
        // A circle id wins; userId and userName are sent only when roomId is null.
        if (roomId != null) {
            builder.addParams("circle_id", roomId);
        } else {
            builder.addParams("user_id", userId);
            if (userName != null) {
                builder.addParams("ext_user_id", userName);
            }
        }
        builder.addParams("page", String.valueOf(wanted))
                .addParams("limit", String.valueOf(PAGE_SIZE))
                .build()
                .execute(handler(new Reply() {
                    @Override
                    public void onOk(JSONObject response, JSONObject meta) throws JSONException {
                        JSONArray array = response.getJSONArray("posts");
                        List<Post> result = new ArrayList<Post>();
                        for (int i = 0; i < array.length(); i++) {
                            result.add(new Post(array.getJSONObject(i)));
                        }
                        // A first page restarts the count, even when loadMorePosts asked for it.
                        if (wanted == 1) {
                            loaded = 0;
                        }
                        // State changes only on success, so after a failed page the next
                        // loadMorePosts asks for the same page again.
                        page = wanted;
                        loaded += result.size();
                        // Without a total, the count so far stands in, which makes hasMore false.
                        total = meta.optInt("total", loaded);
                        callback.onSuccess(result);
                    }

                    @Override
                    public void onFail(String message) {
                        callback.onFailure(message);
                    }
                }));
    }

    /** One like per user and post; on success the post takes the server's like count. */
    public void likePost(User user, final Post post, final LikeCallback callback) {
        OkHttpUtils.post().url(SOCIAL_URL + "likes/create.json")
                .addParams("key", key)
                .addParams("object_id", post.postId)
                .addParams("user_id", user == null ? "" : user.userId)
                .build()
                .execute(handler(new Reply() {
                    @Override
                    public void onOk(JSONObject response, JSONObject meta) throws JSONException {
                        // The post is changed in place before the callback, so any list holding it
                        // shows the new count.
                        post.likeCount = response.getJSONObject("post").getInt("like_count");
                        // The callback may be null, in which case the result is dropped.
                        if (callback != null) {
                            callback.onSuccess(post);
                        }
                    }

                    @Override
                    public void onFail(String message) {
                        if (callback != null) {
                            callback.onFailure(message);
                        }
                    }
                }));
    }

    /** Reads the social server's reply: meta.status "ok" hands on the response, else the message. */
    static StringCallback handler(final Reply reply) {
        return new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // A network error passes the exception's message, which may be null.
                reply.onFail(e.getMessage());
            }

            @Override
            public void onResponse(String response, int id) {
                JSONObject object;
                try {
                    object = new JSONObject(response);
                } catch (Exception e) {
                    reply.onFail(e.getMessage());
                    return;
                }
                JSONObject meta = object.optJSONObject("meta");
                if (meta == null || !"ok".equals(meta.optString("status"))) {
                    // A reply without meta passes its raw body as the message.
                    reply.onFail(meta == null ? response : meta.optString("message"));
                    return;
                }
                try {
                    // A JSONException inside onOk becomes onFail, possibly after part of the work,
                    // such as some rooms already put in the map.
                    reply.onOk(object.optJSONObject("response"), meta);
                } catch (JSONException e) {
                    reply.onFail(e.getMessage());
                }
            }
        };
    }
}
