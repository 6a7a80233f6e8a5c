/*
 * Five calls by which a chrome client asks its screen to swap the WebView for a full-screen view
 * and to report progress.
 */
package com.obnovan.mouse.webview.config;

/**
 * What the page's chrome client asks of the screen around the WebView: swap the page for the
 * full-screen video view and back, and show the load progress (0-100).
 */
public interface FullscreenCallback {

    void showWebView();

    void hideWebView();

    void showFullView();

    void hideFullView();

    void onProgressChanged(int newProgress);
}
