/*
 * Takes tap reports from page script and starts ViewBigImageActivity with a one-item image list.
 * The check on the arguments runs on the calling thread, and the activity start is posted to a
 * main-looper Handler.
 */
package com.obnovan.mouse.webview.config;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.obnovan.mouse.page.ViewBigImageActivity;

import java.util.ArrayList;

/**
 * JS object "AndroidImage": the script WebViewActivity injects after each page calls
 * imageClick(src, has_link) when a picture is tapped; a picture that is not part of a link opens
 * in the big-picture viewer.
 */
public class ImageJsBridge {

    private final Context context;
    /**
     * Bound to the main looper because JavascriptInterface calls do not arrive on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ImageJsBridge(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public void imageClick(final String src, String hasLink) {
        // A linked picture (has_link set) is left to its link.
        if (TextUtils.isEmpty(src) || !(TextUtils.isEmpty(hasLink) || "false".equals(hasLink) || "0".equals(hasLink))) {
            // Example: src "a.png" with hasLink "true" returns here; with hasLink "0", "false",
            // null or empty it goes on to the viewer.
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The extra is a string list, so the single source goes in as a one-item list.
                ArrayList<String> images = new ArrayList<>();
                images.add(src);
                Bundle bundle = new Bundle();
                bundle.putInt("selet", 2);
                bundle.putInt("code", 0);
                bundle.putStringArrayList("imageuri", images);
                Intent intent = new Intent(context, ViewBigImageActivity.class);
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        });
    }
}
