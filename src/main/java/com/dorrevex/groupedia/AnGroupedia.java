/*
 * Each instance fixes one ApiRequester.Config at construction, with secure always set. Each call
 * wraps the article id, a user map and the callback in a task on a cached pool that all instances
 * share. The pool adds a daemon thread when no idle one is free and reuses idle ones.
 */
package com.dorrevex.groupedia;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.dorrevex.groupedia.callback.IAnGoupediaArticleCallback;
import com.dorrevex.groupedia.callback.IAnGoupediaCommonCallback;
import com.dorrevex.internals.AddLikeTask;
import com.dorrevex.internals.ApiRequester;
import com.dorrevex.internals.GetArticleTask;
import com.dorrevex.internals.RemoveLikeTask;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Articles and likes on the Groupedia server (the manifest's meta-data com.dorrevex.groupedia.SERVER,
 * else cloud.dorrevex.com), under the app key. Calls run on the SDK's threads; the callback answers
 * there. userId is the user who reads or likes (null: an anonymous read).
 */
public class AnGroupedia {
    static final String DEFAULT_SERVER = "cloud.dorrevex.com";

    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "groupedia-task");
            t.setDaemon(true);
            return t;
        }
    });

    private final ApiRequester.Config config;

    public AnGroupedia(Context context, String appKey) {
        String server = DEFAULT_SERVER;
        try {
            // A null meta-data bundle or an absent key keeps the default server.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.getString("com.dorrevex.groupedia.SERVER") != null) {
                server = info.metaData.getString("com.dorrevex.groupedia.SERVER");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // no manifest entry: the default server
        }
        // secure is always true, so ApiRequester builds https URLs for every call.
        config = new ApiRequester.Config(server, appKey, true);
    }

    /**
     * Returns the config fixed in the constructor; the tasks receive this instance rather than the
     * config itself.
     */
    public static ApiRequester.Config getConfig(AnGroupedia groupedia) {
        return groupedia.config;
    }

    public void getArticle(String articleId, String userId, IAnGoupediaArticleCallback callback) {
        executor.execute(new GetArticleTask(this, articleId, user(userId), callback));
    }

    public void addLike(String articleId, String userId, IAnGoupediaCommonCallback callback) {
        executor.execute(new AddLikeTask(this, articleId, user(userId), callback));
    }

    public void removeLike(String articleId, String userId, IAnGoupediaCommonCallback callback) {
        executor.execute(new RemoveLikeTask(this, articleId, user(userId), callback));
    }

    private static Map<String, String> user(String userId) {
        Map<String, String> params = new HashMap<String, String>();
        // userId is put even when null; ApiRequester skips null values, so an anonymous call sends
        // no user_id at all.
        params.put("user_id", userId);
        return params;
    }
}
