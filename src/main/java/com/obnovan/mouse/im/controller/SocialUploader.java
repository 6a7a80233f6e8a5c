/*
 * Sends posts, comments and photos to the social server and reads back comments. Every form starts
 * from form(), which adds the app key; post() aims it at SOCIAL_URL plus a path. send() queues the
 * request on the shared OkHttp client, parses the body as JSON and hands it to deliver(), which
 * calls onSuccess or onFailure on the main thread. loadComments, createComment and
 * loadCachedComments share the static comment cache, locking on the map for every access.
 */
package com.obnovan.mouse.im.controller;

import android.content.Context;

import com.dorrevex.social.IAnSocialCallback;
import com.obnovan.mouse.R;
import com.obnovan.mouse.im.model.Comment;
import com.zhy.http.okhttp.OkHttpUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts, comments and photos sent to the social server (PostController.SOCIAL_URL). Each callback
 * gets the whole reply ({"meta":...,"response":{...}}) on the main thread; a failure gets the
 * reply, or {"meta":{"status":"fail","message":...}} when none came.
 */
public class SocialUploader {

    /**
     * Every photo part is labelled with this type, including files sent unchanged by the
     * circle-post overload.
     */
    private static final MediaType JPEG = MediaType.parse("image/jpeg");
    /** The comments last loaded or written per post, shown before the server answers. */
    private static final Map<String, List<Comment>> commentCache = new HashMap<String, List<Comment>>();

    /**
     * loadComments calls these on the main thread; loadCachedComments calls them at once on the
     * caller's thread. onFailure carries no detail from the server.
     */
    public interface CommentLoadCallback {
        void onLoaded(List<Comment> comments);

        void onFailure();
    }

    /**
     * Only static methods, so no instances.
     */
    private SocialUploader() {
    }

    /** One photo on behalf of the holder of accessToken → response.photo {id, url}. */
    public static void uploadPhoto(Context context, String accessToken, byte[] data, IAnSocialCallback callback) {
        // A null token is sent as an empty access_token field, not left out.
        MultipartBody.Builder body = form(context).addFormDataPart("access_token", accessToken == null ? "" : accessToken);
        body.addFormDataPart("photo", "photo.jpg", RequestBody.create(JPEG, data));
        send(post("photos/upload.json", body.build()), callback);
    }

    /** One photo of the user → response.photo {id, url}. */
    public static void createPhoto(Context context, String userId, byte[] data, IAnSocialCallback callback) {
        MultipartBody.Builder body = form(context).addFormDataPart("user_id", userId);
        body.addFormDataPart("photo", "photo.jpg", RequestBody.create(JPEG, data));
        send(post("photos/create.json", body.build()), callback);
    }

    /** A comment on the post, answering replyToUserId when not null → response.comment. */
    public static void createComment(Context context, final String postId, String replyToUserId, String userId,
                                     String content, final IAnSocialCallback callback) {
        MultipartBody.Builder body = form(context)
                .addFormDataPart("object_id", postId)
                .addFormDataPart("user_id", userId)
                .addFormDataPart("content", content);
        // Plain comments leave out the reply_user_id field entirely.
        if (replyToUserId != null) {
            body.addFormDataPart("reply_user_id", replyToUserId);
        }
        // Wraps the caller's callback so that a successful comment joins the cache before the
        // caller sees the reply.
        send(post("comments/create.json", body.build()), new IAnSocialCallback() {
            @Override
            public void onSuccess(JSONObject reply) {
                try {
                    Comment comment = new Comment();
                    // If the reply has no response.comment, the JSONException skips the cache
                    // update, but the caller still gets onSuccess with the reply.
                    comment.parseJSON(reply.getJSONObject("response").getJSONObject("comment"));
                    synchronized (commentCache) {
                        List<Comment> cached = commentCache.get(postId);
                        // Appends only when this post's comments were loaded earlier. Otherwise
                        // the cache stays without the post, so loadCachedComments still fails
                        // instead of returning a one-comment list.
                        if (cached != null) {
                            cached.add(comment);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onSuccess(reply);
            }

            @Override
            public void onFailure(JSONObject reply) {
                callback.onFailure(reply);
            }
        });
    }

    /** The post's comments, oldest first, from the server; they also fill the cache. */
    public static void loadComments(Context context, final String postId, final CommentLoadCallback callback) {
        // GET request with the key and the post id as query parameters, which HttpUrl encodes.
        HttpUrl url = HttpUrl.parse(PostController.SOCIAL_URL + "comments/query.json").newBuilder()
                .addQueryParameter("key", context.getString(R.string.app_key))
                .addQueryParameter("object_id", postId)
                .build();
        send(new Request.Builder().url(url).build(), new IAnSocialCallback() {
            @Override
            public void onSuccess(JSONObject reply) {
                // The list is built in full before the cache is touched, so one malformed entry
                // fails the whole load and leaves the cache unchanged.
                List<Comment> comments = new ArrayList<Comment>();
                try {
                    JSONArray array = reply.getJSONObject("response").getJSONArray("comments");
                    for (int i = 0; i < array.length(); i++) {
                        Comment comment = new Comment();
                        comment.parseJSON(array.getJSONObject(i));
                        comments.add(comment);
                    }
                } catch (JSONException e) {
                    // Any missing or malformed field gives onFailure, never a partial list.
                    callback.onFailure();
                    return;
                }
                synchronized (commentCache) {
                    // Stores a copy so the list given to the caller and the cached one are
                    // separate. createComment's later appends don't reach the caller's list, and
                    // the caller's edits don't reach the cache.
                    commentCache.put(postId, new ArrayList<Comment>(comments));
                }
                callback.onLoaded(comments);
            }

            @Override
            public void onFailure(JSONObject reply) {
                // The server's reply is dropped; only the failure is reported.
                callback.onFailure();
            }
        });
    }

    /** The comments kept from the last load of this post; onFailure when there are none. */
    public static void loadCachedComments(String postId, CommentLoadCallback callback) {
        List<Comment> cached;
        synchronized (commentCache) {
            // containsKey rather than a null check: a post loaded with zero comments gives
            // onLoaded with an empty list, not onFailure. The copy is made under the lock and the
            // callback runs outside it.
            cached = commentCache.containsKey(postId) ? new ArrayList<Comment>(commentCache.get(postId)) : null;
        }
        if (cached == null) {
            callback.onFailure();
        } else {
            callback.onLoaded(cached);
        }
    }

    /**
     * A new circle for the IM topic, named title with description desc, its photo the first image,
     * and its first post carrying desc and the images → response.circle and response.post.
     */
    public static void createPost(Context context, String topicId, String userId, String title, String desc,
                                  List<byte[]> images, IAnSocialCallback callback) {
        MultipartBody.Builder body = form(context)
                .addFormDataPart("topic_id", topicId)
                .addFormDataPart("user_id", userId)
                .addFormDataPart("name", title)
                .addFormDataPart("description", desc);
        // Parts are named photo0, photo1 and so on in list order, so the first image is photo0. An
        // empty list sends no photo parts.
        for (int i = 0; i < images.size(); i++) {
            body.addFormDataPart("photo" + i, "photo" + i + ".jpg", RequestBody.create(JPEG, images.get(i)));
        }
        send(post("circles/create.json", body.build()), callback);
    }

    /**
     * A post on the circle: the text and the images (compressed[i] is the JPEG of the file at
     * originPaths[i]; a null entry sends that file as it is) → response.post.
     */
    public static void createPost(Context context, String roomId, String userId, String content, List compressed,
                                  List<String> originPaths, IAnSocialCallback callback) {
        MultipartBody.Builder body = form(context)
                .addFormDataPart("circle_id", roomId)
                .addFormDataPart("user_id", userId)
                .addFormDataPart("content", content);
        // compressed sets the count, so originPaths needs at least that many entries. Each file
        // name comes from the original path even when compressed bytes are sent.
        for (int i = 0; i < compressed.size(); i++) {
            Object image = compressed.get(i);
            String name = new File(originPaths.get(i)).getName();
            // Anything other than a byte array, null included, sends the original file from disk,
            // still labelled as JPEG.
            if (image instanceof byte[]) {
                body.addFormDataPart("photo" + i, name, RequestBody.create(JPEG, (byte[]) image));
            } else {
                body.addFormDataPart("photo" + i, name, RequestBody.create(JPEG, new File(originPaths.get(i))));
            }
        }
        send(post("posts/create.json", body.build()), callback);
    }

    /**
     * Shared start of every multipart form: the form type plus the app key read from resources.
     */
    private static MultipartBody.Builder form(Context context) {
        return new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("key", context.getString(R.string.app_key));
    }

    private static Request post(String path, RequestBody body) {
        return new Request.Builder().url(PostController.SOCIAL_URL + path).post(body).build();
    }

    /** Runs the request on OkHttp's threads and answers on the main thread. */
    private static void send(Request request, final IAnSocialCallback callback) {
        // Uses the client held by OkHttpUtils, so these calls share its threads and connections.
        final OkHttpUtils utils = OkHttpUtils.getInstance();
        utils.getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network errors become a fail reply whose message is the exception's.
                deliver(utils, callback, failure(e.getMessage()), false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                JSONObject reply;
                try {
                    // Any exception while reading or parsing, such as a non-JSON error page,
                    // becomes a fail reply with the HTTP code. For example, an HTML 502 page gives
                    // the message bad reply (502).
                    reply = new JSONObject(response.body().string());
                } catch (Exception e) {
                    reply = failure("bad reply (" + response.code() + ")");
                } finally {
                    // Closing in finally releases the connection even when parsing fails.
                    response.close();
                }
                JSONObject meta = reply.optJSONObject("meta");
                // Success depends only on meta.status being exactly ok; the HTTP code is not
                // checked. A 200 reply with status fail goes to onFailure, and a reply built by
                // failure() always does.
                deliver(utils, callback, reply, meta != null && "ok".equals(meta.optString("status")));
            }
        });
    }

    private static void deliver(OkHttpUtils utils, final IAnSocialCallback callback, final JSONObject reply,
                                final boolean ok) {
        // Both outcomes run on the main thread, so callbacks may touch views, and createComment's
        // cache append runs there too.
        utils.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    callback.onSuccess(reply);
                } else {
                    callback.onFailure(reply);
                }
            }
        });
    }

    private static JSONObject failure(String message) {
        JSONObject reply = new JSONObject();
        try {
            // The fail reply has only meta, with no response object, so onFailure handlers must
            // not expect one.
            reply.put("meta", new JSONObject().put("status", "fail").put("message", message));
        } catch (JSONException ignored) {
            // keys and values are plain strings
        }
        return reply;
    }
}
