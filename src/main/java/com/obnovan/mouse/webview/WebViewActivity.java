/*
 * Hosts a WebView that shows either a remote page from the "mUrl" extra or an HTML fragment from
 * the "data" extra, with a top bar styled from the optional "colorId" extra. Loading progress is
 * driven by two sources that hand off through progressSimulationDone and pageFinished: a timed
 * simulation fills the bar to 900, then real completion (onPageFinished or onProgressChanged)
 * takes it to 1000 and hides it. The WebViewClient sends URLs carrying a scheme parameter, a fixed
 * video-site prefix and tel/sms/mailto links to external activities, and loads everything else in
 * place. Fullscreen video, file choosing and back-key handling are delegated to
 * FullscreenChromeClient through the FullscreenCallback methods. Pages reach native code through
 * the "Android" and "AndroidImage" JavaScript interfaces.
 */
package com.obnovan.mouse.webview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.obnovan.mouse.R;
import com.obnovan.mouse.base.BaseActivity;
import com.obnovan.mouse.capi.event.EventBusManager;
import com.obnovan.mouse.capi.event.RoomEvent;
import com.obnovan.mouse.page.RoomActivity;
import com.obnovan.mouse.webview.config.FullscreenCallback;
import com.obnovan.mouse.webview.config.FullscreenChromeClient;
import com.obnovan.mouse.webview.config.FullscreenHolder;
import com.obnovan.mouse.webview.config.ImageJsBridge;
import com.obnovan.mouse.widget.Dialog.BaseNiceDialog;
import com.obnovan.mouse.widget.Dialog.NiceDialog;
import com.obnovan.mouse.widget.Dialog.ViewConvertListener;
import com.obnovan.mouse.widget.Dialog.ViewHolder;
import com.obnovan.mouse.widget.NoNetWorkView;
import com.obnovan.mouse.widget.statusbar.StatusBarUtil;
import com.obnovan.utils.CommonUtils;
import com.obnovan.utils.Logger;
import com.obnovan.utils.ToastUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.TreeMap;

/**
 * 网页加载显示的activity
 */
public class WebViewActivity extends BaseActivity implements FullscreenCallback {

    /**
     * Set by the 900th simulated progress step; until then real progress updates are ignored and
     * onPageFinished only records pageFinished.
     */
    public boolean progressSimulationDone;
    /**
     * Set when the page finishes before the simulation reaches 900, so that the final simulated
     * step calls finishProgress instead of onPageFinished hiding the bar.
     */
    public boolean pageFinished;
    /**
     * Kept as a field so loadHtml can override the text zoom set in initWebSettings.
     */
    WebSettings webSettings;
    private String title;
    private String url;
    private String data;
    /**
     * Colour resource id for the top bar and status bar; 0 means the default light styling.
     */
    private int colorId;
    private LinearLayout mainLayout;
    private ProgressBar progressBar;
    private WebView webView;
    private FullscreenChromeClient chromeClient;
    /**
     * Starts as the layout's video container, but fullViewAddView replaces it with a new
     * FullscreenHolder, after which show/hide act on the new holder.
     */
    private FrameLayout fullViewContainer;
    private NoNetWorkView noNetworkView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters: extras must be read before initView uses title and colorId, and
        // initView must assign webView and progressBar before initWebSettings touches them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_web_view);
        readIntentExtras();
        initView(savedInstanceState);
        initWebSettings();
        if (!CommonUtils.isEmpty(url)) {
            openUrl(url);
        }
        // When both extras are present, the HTML load is issued after the URL load.
        if (!CommonUtils.isEmpty(data)) {
            loadHtml(data);
        }

    }

    @Override
    public void initView(Bundle savedInstanceState) {
        mainLayout = (LinearLayout) findViewById(R.id.common_control_ll_main);
        noNetworkView = (NoNetWorkView) findViewById(R.id.emptyview);
        // A non-zero colorId paints the bar and status bar with that colour, hides the divider and
        // switches to the white back icon and white title text.
        if (colorId != 0) {
            mainLayout.setBackgroundColor(getResources().getColor(colorId));
            StatusBarUtil.setColor(this, getResources().getColor(colorId), 0);
            findViewById(R.id.common_control_divider).setVisibility(View.GONE);
            setFinish(R.mipmap.icon_back_white);
            setTopBarTitle(title, R.color.white);
        } else {
            StatusBarUtil.setColor(this, getResources().getColor(R.color.bg_common), 0);
            setFinish();
            setTopBarTitle(title);
        }
        progressBar = (ProgressBar) findViewById(R.id.pb_progress);
        webView = (WebView) findViewById(R.id.webview_detail);
        fullViewContainer = (FrameLayout) findViewById(R.id.video_fullView);
    }

    private void readIntentExtras() {
        // Missing extras leave the fields null (or colorId 0), so onCreate then loads nothing.
        if (getIntent() != null) {
            title = getIntent().getStringExtra("mTitle");
            url = getIntent().getStringExtra("mUrl");
            data = getIntent().getStringExtra("data");
            colorId = getIntent().getIntExtra("colorId", 0);
        }
    }

    private void initWebSettings() {
        // The bar is visible from the start and is hidden only by the progress hand-off or by
        // offline detection in onPageFinished.
        progressBar.setVisibility(View.VISIBLE);
        webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setSaveFormData(true); // 设置保存表单数据
        webSettings.setSupportZoom(true);
        // 设置出现缩放工具
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setAppCacheEnabled(true); // 支持缓存
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Together with an initial scale of 1, the wide viewport makes pages open zoomed out to
        // fit the screen width.
        webSettings.setUseWideViewPort(true);
        webView.setInitialScale(1);
        // 设置是否允许webview使用JavaScript
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBlockNetworkImage(false);
        // 开启DOM存储
        webSettings.setDomStorageEnabled(true);
        // 排版适应屏幕
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setSupportMultipleWindows(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed content exists only from API 21, hence the version check; HTTP resources on
            // HTTPS pages are blocked.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // Fixed at 100 so the system font size does not rescale pages; loadHtml raises it for HTML
        // fragments.
        webSettings.setTextZoom(100);

        chromeClient = new FullscreenChromeClient(this);
        webView.setWebChromeClient(chromeClient);

        // Page scripts reach these objects as window.Android and window.AndroidImage; the injected
        // image script depends on the second name.
        webView.addJavascriptInterface(new JsBridge(this), "Android");
        webView.addJavascriptInterface(new ImageJsBridge(this), "AndroidImage");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!TextUtils.isEmpty(url)) {
                    // The contains check is only a cheap filter; openScheme does the real parsing,
                    // and if it returns false the URL falls through to the checks below.
                    if (url.contains("scheme") && openScheme(url)) {
                        return true;
                    }
                    // URLs with this prefix are always handed to an external browsable activity
                    // and never loaded here.
                    if (url.startsWith("http://v.youku.com/")) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setData(Uri.parse(url));
                        mActivity.startActivity(intent);
                        return true;
                    }
                    if (url.startsWith("tel:") || url.startsWith("sms:")
                            || url.startsWith("mailto:")) {
                        // If no app handles the link, the exception is swallowed and the link is
                        // still consumed, so the WebView never tries to load it.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            mActivity.startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                        }
                        return true;
                    } else {
                        // 触发加载进度
                        startProgress();
                        return false;
                    }
                } else {
                    return false;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // 完成加载进度
                if (progressSimulationDone) {
                    hideProgressBar();
                } else {
                    pageFinished = true;
                }

                // Offline, the bar is hidden regardless of the simulation state.
                if (!CommonUtils.isNetworkConnected(mActivity)) {
                    hideProgressBar();
                }
                // Runs after every page load so that images and anchors in the new document get
                // their click handlers.
                injectImageClickJs();
                super.onPageFinished(view, url);
            }

            @Override
            public void onScaleChanged(WebView mView, float oldScale, float newScale) {
                super.onScaleChanged(mView, oldScale, newScale);
                // Only a jump of more than 7 triggers the reset; e.g. old 1.0 and new 10.0 give
                // (int)(1.0/10.0*100) = 10 as the new initial scale.
                if (newScale - oldScale > 7) {
                    final int val = (int) (oldScale / newScale * 100);
                    mView.setInitialScale(val);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Any load error replaces the page with the no-network view; its refresh reloads
                // the current page and hides that view again.
                showNoNetworkView(noNetworkView, new NoNetWorkView.EmptyCallback() {
                    @Override
                    public void refresh() {
                        webView.reload();
                        hideEmptyView(noNetworkView);
                    }
                });
            }

        });
    }

    /**
     * 处理带scheme参数的url
     *
     * @param url
     */
    private boolean openScheme(String url) {
        // parseUrl keeps only well-formed key=value pairs, so a scheme parameter without a value
        // yields no match.
        UrlParts urlParts = parseUrl(url);
        String query = urlParts.query;
        if (TextUtils.isEmpty(query)) {
            return false;
        }
        TreeMap<String, String> paramMap = parseQuery(query);
        if (!paramMap.containsKey("scheme")) {
            return false;
        }

        String schemeUrl = paramMap.get("scheme");
        try {
            // The value is URL-decoded as UTF-8; on failure the raw value is used as is.
            schemeUrl = URLDecoder.decode(schemeUrl, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            // 用scheme对应的地址启动外部APP
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(schemeUrl));
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            // The activity is started only when at least one activity resolves the intent, but
            // true is returned either way, so the WebView never loads the original URL; only an
            // exception returns false and lets it load.
            List<ResolveInfo> apps = mActivity.getPackageManager().queryIntentActivities(intent, 0);
            if (apps.size() > 0) {
                mActivity.startActivityIfNeeded(intent, -1);
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }


    /**
     * 拆分url为地址和query参数
     *
     * @param url
     * @return
     */
    private static UrlParts parseUrl(String url) {
        // Example: "a/b?x=1&y&z=2=3" gives baseUrl "a/b" and query "x=1", because only parts that
        // split into exactly two pieces on "=" are kept.
        UrlParts urlParts = new UrlParts();
        if (!url.contains("?")) {
            urlParts.baseUrl = url;
            urlParts.query = "";
        } else {
            String query = url.substring(url.indexOf("?") + 1);
            urlParts.baseUrl = url.substring(0, url.indexOf("?"));
            String[] queryList = query.split("&");//&分割
            StringBuilder queryBuilder = new StringBuilder();
            for (String aQueryList : queryList) {
                String key = aQueryList.split("=")[0];
                String[] kv = aQueryList.split("=");
                if (kv.length == 2) {
                    queryBuilder.append(aQueryList).append("&");
                }
            }
            // Drops the trailing "&" left by the loop; when no pair survives, the query stays
            // empty.
            if (queryBuilder.length() > 0) {//去掉结尾符
                queryBuilder.deleteCharAt(queryBuilder.length() - 1);
            }
            urlParts.query = queryBuilder.toString();
        }
        return urlParts;
    }

    /**
     * 将query参数转换成map
     *
     * @param query
     * @return
     */
    private static TreeMap<String, String> parseQuery(String query) {
        // Values keep their URL encoding here; a key that repeats keeps its last value, and
        // entries are ordered by key.
        TreeMap<String, String> paramMap = new TreeMap<>();
        if (!TextUtils.isEmpty(query)) {
            String[] paramArray = query.split("&");
            for (String aParamArray : paramArray) {
                String[] p = aParamArray.split("=");
                if (p.length >= 2) {
                    paramMap.put(p[0], p[1]);
                }
            }
        }
        return paramMap;
    }

    /**
     * 打开网页url
     *
     * @param url
     */
    private void openUrl(String url) {
        String bilibili = "http://www.bilibili.com";
        // Pages under this fixed prefix are opened in an external browsable activity and this
        // activity finishes instead of loading them.
        if (url.startsWith(bilibili)) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(Uri.parse(url));
            startActivity(intent);
            finish();
        } else {
            webView.loadUrl(url);
        }
    }

    /**
     * 显示Html文本
     */
    private void loadHtml(String data) {
        // Raises the text zoom to 300 for HTML fragments, overriding the 100 set by
        // initWebSettings, which must already have run.
        webSettings.setTextZoom(300);
        // A null base URL means relative links in the fragment have no base to resolve against.
        webView.loadDataWithBaseURL(null, wrapHtml(data), "text/html", "utf-8", null);
    }

    private String wrapHtml(String data) {
        // Wraps the fragment in a full document whose style caps images at the screen width while
        // keeping their aspect ratio.
        return "<html><head><style>img{max-width: 100%; width:auto; height: auto;}</style></head><body>" + data + "</body></html>";
    }

    /**
     * 隐藏进度框
     */
    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * 触发进度
     */
    public void startProgress() {
        simulateProgress();
    }

    @Override
    public void showWebView() {
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideWebView() {
        webView.setVisibility(View.INVISIBLE);
    }

    public void fullViewAddView(View view) {
        // The holder goes straight onto the window's decor view, so fullscreen content covers the
        // whole window, top bar included.
        FrameLayout decor = (FrameLayout) getWindow().getDecorView();
        fullViewContainer = new FullscreenHolder(WebViewActivity.this);
        fullViewContainer.addView(view);
        decor.addView(fullViewContainer);
    }

    @Override
    public void showFullView() {
        fullViewContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideFullView() {
        fullViewContainer.setVisibility(View.GONE);
    }

    @Override
    public void onProgressChanged(int newProgress) {
        // Real progress only takes over once the simulation has reached 900, and only values above
        // 900 are applied; e.g. newProgress 10 gives 1000, which also hides the bar.
        int p = 100 * newProgress;
        if (progressSimulationDone) {
            if (p > 900) {
                progressBar.setProgress(p);
                if (p == 1000) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * 注入Js
     */
    public void injectImageClickJs() {
        // Each image click passes its src and has_link attributes to the AndroidImage interface.
        String imgJs = "javascript:(function(){var objs = document.getElementsByTagName(\"img\");for(var i=0;i<objs.length;i++){objs[i].onclick=function(){window.AndroidImage.imageClick(this.getAttribute(\"src\"),this.getAttribute(\"has_link\"));}}})()";
        webView.loadUrl(imgJs);

        // Each anchor click passes its type and item_pk attributes to textClick on
        // window.injectedObject.
        String textJs = "javascript:(function(){var objs =document.getElementsByTagName(\"a\");for(var i=0;i<objs.length;i++){objs[i].onclick=function(){window.injectedObject.textClick(this.getAttribute(\"type\"),this.getAttribute(\"item_pk\"));}}})()";
        webView.loadUrl(textJs);
    }

    /**
     * 模拟自己的进度.
     */
    public void simulateProgress() {
        // Posts 900 one-step updates 2 ms apart, so the bar reaches 900 after about 1.8 s; the
        // last runnable sets progressSimulationDone and, if the page already finished, starts the
        // final stretch.
        for (int i = 0; i < 900; i++) {
            final int progress = i + 1;
            progressBar.postDelayed(new Runnable() {
                public void run() {
                    progressBar.setProgress(progress);
                    if (progress == 900) {
                        progressSimulationDone = true;
                        if (pageFinished) {
                            finishProgress();
                        }
                    }
                }
            }, (i + 1) * 2);
        }
    }

    /**
     * 加载完成
     */
    public void finishProgress() {
        // Posts the remaining steps with delays counted from this call, (i + 1) * 2 ms, about 1.8
        // to 2 s; the runnable with progress 1000 (i = 999) hides the bar.
        for (int i = 900; i <= 1000; i++) {
            final int progress = i + 1;
            progressBar.postDelayed(new Runnable() {
                public void run() {
                    progressBar.setProgress(progress);
                    if (progress == 1000) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }, (i + 1) * 2);
        }
    }

    public FrameLayout getFullViewContainer() {
        return fullViewContainer;
    }

    /**
     * 退出全屏
     */
    public void exitFullscreen() {
        // Tears down the custom fullscreen view and returns to portrait.
        chromeClient.onHideCustomView();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // File-chooser results are routed to the chrome client by request code; other request
        // codes are ignored here.
        if (requestCode == FullscreenChromeClient.REQUEST_CODE_FILE_CHOOSER) {
            chromeClient.onFileChooserResult(intent, resultCode);
        } else if (requestCode == FullscreenChromeClient.REQUEST_CODE_FILE_CHOOSER_ALT) {
            chromeClient.onFileChooserResultAlt(intent, resultCode);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first leaves fullscreen video; otherwise the page is blanked and the activity
            // finishes, and false is still returned so the system also sees the key.
            if (chromeClient.inCustomView()) {
                exitFullscreen();
                return true;
            }
            webView.loadUrl("about:blank");
            finish();
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
        webView.resumeTimers();
        // Any requested orientation other than landscape is forced back to portrait on every
        // resume.
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This empties whichever container is current, the layout one or the holder made by
        // fullViewAddView.
        fullViewContainer.removeAllViews();
        if (webView != null) {
            // The WebView is detached from its parent, blanked and stripped of its clients before
            // destroy, then the field is nulled so later callbacks see no instance.
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.removeAllViews();
            webView.loadUrl("about:blank");
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
    }


    /**
     * Result of parseUrl; query holds only the filtered key=value pairs and is empty when there
     * are none.
     */
    private static class UrlParts {
        public String baseUrl;
        public String query;
    }

    /**
     * Exposed to pages as window.Android; its methods are called from JavaScript on a WebView
     * thread, not the UI thread.
     */
    public class JsBridge {
        private Handler handler;
        private Context context;

        public JsBridge(Context context) {
            // The Handler is created in the activity's constructor call on the UI thread, so
            // posted runnables run there and may touch views.
            handler = new Handler();
            this.context = context;
        }

        @JavascriptInterface
        public void createFamilySuccess(final int familyId, final String familyName, final String roomUrl) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The room-created event is posted before the dialog is shown.
                    EventBusManager.getInstance().post(new RoomEvent.CreateRoom(familyId));
                    showCreateRoomDialog(context, familyId, familyName, roomUrl);
                }
            });

        }

        @JavascriptInterface
        public void createFamilyFailure(final String message) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The page-supplied message is shown as a toast.
                    ToastUtil.showToast(context, message);
                }
            });
        }

    }

    /**
     * Passes colorId 0, which selects the default styling in initView.
     */
    public static void start(Context context, String url, String data, String title) {
        Logger.d("WebViewActivity", "url == " + url);
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("mUrl", url);
        intent.putExtra("data", data);
        intent.putExtra("mTitle", title);
        intent.putExtra("colorId", 0);
        context.startActivity(intent);
    }

    /**
     * colorId must be a colour resource id; 0 behaves like start.
     */
    public static void startWithColor(Context context, String url, String data, String title, int colorId) {
        Logger.d("WebViewActivity", "url == " + url);
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("mUrl", url);
        intent.putExtra("data", data);
        intent.putExtra("mTitle", title);
        intent.putExtra("colorId", colorId);
        context.startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Publishes the page title to the field inherited from BaseActivity each time the activity
        // becomes visible.
        webviewActivityName = title;
    }

    /**
     * Both paths out of the dialog finish this activity: the enter-room button starts RoomActivity
     * with the family id as roomId plus roomUrl, and dismissing the dialog also finishes.
     */
    public void showCreateRoomDialog(final Context context, final int familyId, final String familyName, final String roomUrl) {
        NiceDialog.init()
                .setLayoutId(R.layout.dialog_create_room)
                .setConvertListener(new ViewConvertListener() {
                    @Override
                    public void convertView(ViewHolder holder, final BaseNiceDialog dialog) {
                        holder.setText(R.id.dialog_create_room_tv_name, "您的家族“" + familyName + "”已经创建成功！");
                        holder.setText(R.id.dialog_create_room_tv_id, "家族ID:" + familyId);
                        holder.setOnClickListener(R.id.dialog_create_room_tv_intoroom, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, RoomActivity.class);
                                intent.putExtra("roomId", familyId);
                                intent.putExtra("roomUrl", roomUrl);
                                startActivity(intent);
                                finish();
                            }
                        });
                    }
                })
                .setOnDismissCallBack(new NiceDialog.OnDialogDismissCallBack() {
                    @Override
                    public void dismiss() {
                        finish();
                    }
                })
                .setMargin(20)
                .setDimAmount(0.3f)
                .setShowBottom(false)
                .show(getSupportFragmentManager());
    }

}
