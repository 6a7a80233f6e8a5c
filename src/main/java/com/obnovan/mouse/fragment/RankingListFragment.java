/*
 * Shows a ranking web page in a WebView and swaps in a no-network view when a load fails. initView
 * finds the views, starts the page load and then configures the WebView client and settings. A
 * load error shows the empty view, whose refresh reloads the page and hides it again. onDestroy
 * detaches and tears down the WebView.
 */
package com.obnovan.mouse.fragment;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnovan.mouse.R;
import com.obnovan.mouse.base.BaseFragment;
import com.obnovan.mouse.common.NobilityUtils;
import com.obnovan.mouse.widget.NoNetWorkView;

/**
 * 说明：排行榜
 */
public class RankingListFragment extends BaseFragment {

    /**
     * Shown through showNoNetworkView on a load error; hidden again once the user refreshes.
     */
    private NoNetWorkView emptyView;
    private WebView webView;


    /**
     * Read from the WebView in initWebView and kept so the settings object stays reachable.
     */
    WebSettings webSettings;


    @Override
    public int getLayoutId() {
        return R.layout.frag_ranking_list;
    }

    @Override
    public void initView() {
        emptyView = (NoNetWorkView) rootView.findViewById(R.id.emptyview);
        webView = (WebView) rootView.findViewById(R.id.webview_ranking_list);

        // The type query parameter is filled in with 0 through the format helper.
        String url = NobilityUtils.formatString("https://app.host.example/rank/userWeekly?type=%s", 0);

        webView.loadUrl(url);
        initWebView();
    }

    @Override
    protected void initArguments() {

    }

    private void initWebView() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                showNoNetworkView(emptyView, new NoNetWorkView.EmptyCallback() {
                    @Override
                    public void refresh() {
                        // reload() repeats the last URL, so the page that failed is the one
                        // retried.
                        webView.reload();
                        emptyView.setVisibility(View.GONE);

                    }
                });

            }
        });

        webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setSaveFormData(true);
        webSettings.setSupportZoom(true);//支持缩放，默认为true。是下面那个的前提。
        webSettings.setBuiltInZoomControls(true);//设置内置的缩放控件。若为false，则该WebView不可缩放
        webSettings.setDisplayZoomControls(false);//隐藏原生的缩放控件
        webSettings.setAppCacheEnabled(true);//开启应用程序缓存
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);//缓存模式
        // A wide viewport with setInitialScale(1) lets the page lay out at its own width; the
        // scale is a percentage, and 1 asks for the smallest scale the WebView allows, which shows
        // the whole page width.
        webSettings.setUseWideViewPort(true);
        webView.setInitialScale(1);// 支持屏幕缩放

        webSettings.setJavaScriptEnabled(true);
        webSettings.setBlockNetworkImage(false);

        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setSupportMultipleWindows(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // An https page loads no http resources.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // A fixed 100 percent text zoom keeps page text from following the system font size.
        webSettings.setTextZoom(100);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (webView != null) {
            // The WebView is removed from its parent before destroy(), which expects a view that
            // is no longer attached.
            ViewParent parent = webView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(webView);
            }
            webView.stopLoading();
            // JavaScript is switched off so page scripts stop running during teardown.
            webView.getSettings().setJavaScriptEnabled(false);
            webView.clearHistory();
            webView.clearView();
            webView.removeAllViews();
            // Any Throwable from destroy() is caught, so onDestroy still completes.
            try {
                webView.destroy();
            } catch (Throwable ex) {

            }
        }

    }
}
