/*
 * Passes a WebView's chrome events to WebViewActivity. Progress is forwarded as is. A page's video
 * view is moved into the activity's full-view container in landscape, and moved back on hide. File
 * inputs start a chooser activity, and the pending callback is kept in a field until the activity
 * hands the result to onFileChooserResult or onFileChooserResultAlt, matched by request code.
 * customView and customViewCallback are set together and cleared together. Each file slot holds at
 * most one pending request.
 */
package com.obnovan.mouse.webview.config;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.obnovan.mouse.webview.WebViewActivity;

/**
 * Chrome client of WebViewActivity: load progress, a page's video in full screen (landscape) and
 * the page's file inputs, answered through the activity's onActivityResult.
 */
public class FullscreenChromeClient extends WebChromeClient {

    /** File input of Lollipop and later (onShowFileChooser). */
    public static final int REQUEST_CODE_FILE_CHOOSER = 0x61;
    /** File input of older WebViews (openFileChooser). */
    public static final int REQUEST_CODE_FILE_CHOOSER_ALT = 0x62;

    /**
     * The activity owns the views. This client only moves the video view into and out of its
     * full-view container.
     */
    private final WebViewActivity activity;
    private View customView;
    private CustomViewCallback customViewCallback;
    private ValueCallback<Uri[]> filePathCallback;
    private ValueCallback<Uri> uploadMessage;

    public FullscreenChromeClient(WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        activity.onProgressChanged(newProgress);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // One video at a time: a second request is refused at once.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        // The orientation is requested before the views are swapped, and portrait is restored on
        // hide.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        activity.hideWebView();
        activity.fullViewAddView(view);
        activity.showFullView();
    }

    @Override
    public void onHideCustomView() {
        // A hide with no view shown, or a second hide, is ignored, so the stored callback is never
        // called twice.
        if (customView == null) {
            return;
        }
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        activity.getFullViewContainer().removeView(customView);
        activity.hideFullView();
        customView = null;
        // Tells the WebView its custom view is gone, then drops the callback so the next show
        // starts clean.
        customViewCallback.onCustomViewHidden();
        customViewCallback = null;
        activity.showWebView();
    }

    public boolean inCustomView() {
        return customView != null;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // An earlier request that was never answered is cancelled with null before the new
        // callback replaces it.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
        }
        filePathCallback = callback;
        try {
            activity.startActivityForResult(params.createIntent(), REQUEST_CODE_FILE_CHOOSER);
        } catch (ActivityNotFoundException e) {
            // When no activity can handle the intent, the slot is emptied and false tells the
            // WebView this callback will not be invoked.
            filePathCallback = null;
            return false;
        }
        return true;
    }

    /** Called by older WebViews (not an override there). */
    public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(null);
        }
        uploadMessage = callback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // A null or empty accept type is widened to any type.
        intent.setType(acceptType == null || acceptType.isEmpty() ? "*/*" : acceptType);
        activity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE_FILE_CHOOSER_ALT);
    }

    public void onFileChooserResult(Intent intent, int resultCode) {
        if (filePathCallback != null) {
            // parseResult turns the activity result into a Uri array, or null on cancel. The slot
            // is then emptied, so a later result with no pending request is ignored.
            filePathCallback.onReceiveValue(FileChooserParams.parseResult(resultCode, intent));
            filePathCallback = null;
        }
    }

    public void onFileChooserResultAlt(Intent intent, int resultCode) {
        if (uploadMessage != null) {
            // A cancelled result or a missing intent gives null. An OK result passes the single
            // chosen URI.
            uploadMessage.onReceiveValue(intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData());
            uploadMessage = null;
        }
    }
}
