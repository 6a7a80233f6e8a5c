/*
 * Shows the daily ranking as a web page: initView sets up the WebView and loads type 0, load
 * errors swap in NoNetWorkView whose refresh reloads, and onDestroy detaches and destroys the
 * WebView.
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
 * 说明：日榜 (the daily page of RankingListActivity; RankingListFragment is the weekly one)
 */
public class RankingFragment extends BaseFragment {

    private NoNetWorkView emptyView;
    private WebView webView;

    @Override
    public int getLayoutId() {
        return R.layout.frag_ranking_list;
    }

    @Override
    public void initView() {
        emptyView = (NoNetWorkView) rootView.findViewById(R.id.emptyview);
        webView = (WebView) rootView.findViewById(R.id.webview_ranking_list);
        initWebView();
        // The type value 0 fills the %s of the address before loading.
        webView.loadUrl(NobilityUtils.formatString("https://app.host.example/rank/userDaily?type=%s", 0));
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
                // Any error this callback reports shows the empty view; refresh reloads the page
                // and hides the view again, and a second failure shows it anew.
                super.onReceivedError(view, errorCode, description, failingUrl);
                // 加载失败显示无网络页，点击刷新重新加载
                showNoNetworkView(emptyView, new NoNetWorkView.EmptyCallback() {
                    @Override
                    public void refresh() {
                        webView.reload();
                        emptyView.setVisibility(View.GONE);
                    }
                });
            }
        });
        WebSettings webSettings = webView.getSettings();
        // Pinch zoom works, but the on-screen zoom buttons are hidden.
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // A wide viewport with initial scale 1 percent makes the page open zoomed out as far as
        // allowed, fitting its width.
        webSettings.setUseWideViewPort(true);
        webView.setInitialScale(1);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // setMixedContentMode exists only from API 21, hence the check; http resources inside an
        // https page are then blocked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // Text zoom is fixed at 100 so the system font size does not rescale the page.
        webSettings.setTextZoom(100);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // The WebView is removed from its parent before destroy, as the platform expects of a
            // WebView being destroyed; stopLoading ends any pending load first.
            ViewParent parent = webView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(webView);
            }
            webView.stopLoading();
            webView.destroy();
        }
    }
}
