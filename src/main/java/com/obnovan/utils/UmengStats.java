/*
 * Every public call builds a LogEvent and passes it through add to one shared EventUploader. init
 * creates the uploader lazily, and add also calls init when it is given a context. onKillProcess
 * drops the uploader, so the next record that carries a context builds a new one. onResume and
 * onPause switch heartbeats on and off. Page timing pairs onPageStart with onPageEnd by page name.
 */
package com.obnovan.utils;

import android.content.Context;

import com.a.a.eventlog.EventUploader;
import com.analytics.sdk.AppSdk;
import com.analytics.sdk.event.LogEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * 统计：页面、事件和前后台切换记录，交给 EventUploader 存库并上传。
 */
public class UmengStats {

    private static EventUploader uploader;
    /** Start time of each open page, by page name. */
    private static final Map<String, Long> pageStarts = new HashMap<>();

    /** Called once from MouseApplication; later calls only renew the context. */
    public static synchronized void init(Context context) {
        AppSdk.getInstance().init(context);
        if (uploader == null) {
            uploader = new EventUploader();
        }
    }

    public static void onEvent(Context context, String eventId) {
        add(context, new LogEvent("event").put("id", eventId));
    }

    public static void onPageStart(String pageName) {
        synchronized (pageStarts) {
            // A second start for the same page replaces the earlier time.
            pageStarts.put(pageName, System.currentTimeMillis());
        }
    }

    /** Records the page with the time since its onPageStart; without a start nothing is sent. */
    public static void onPageEnd(String pageName) {
        Long start;
        synchronized (pageStarts) {
            // Because the start is removed, a second onPageEnd for the page sends nothing; the
            // duration is in milliseconds.
            start = pageStarts.remove(pageName);
        }
        if (start != null) {
            // No context is passed, so this record is dropped when the uploader does not exist
            // yet.
            add(null, new LogEvent("page").put("page", pageName)
                    .put("duration", System.currentTimeMillis() - start));
        }
    }

    /** A screen came to the front: heartbeats run while the app is in use. */
    public static void onResume(Context context) {
        add(context, new LogEvent("resume").put("page", context.getClass().getName()));
        if (uploader != null) {
            uploader.enableHeartbeat();
        }
    }

    public static void onPause(Context context) {
        add(context, new LogEvent("pause").put("page", context.getClass().getName()));
        if (uploader != null) {
            uploader.disableHeartbeat();
        }
    }

    /**
     * The process is ending: buffered records are written to the store for the next start, and
     * the stopped uploader is let go, so a later record starts a new one.
     */
    public static void onKillProcess(Context context) {
        // Added before destroy, so the kill record goes through the uploader that is being
        // stopped.
        add(context, new LogEvent("kill"));
        if (uploader != null) {
            uploader.destroy();
            uploader = null;
        }
    }

    /** Starts the uploader from context if init was missed; without either the record is dropped. */
    private static void add(Context context, LogEvent event) {
        if (uploader == null && context != null) {
            init(context);
        }
        if (uploader == null) {
            Logger.d("UmengStats", "not initialised, dropped " + event.toJson());
            return;
        }
        uploader.addEvent(event);
    }
}
