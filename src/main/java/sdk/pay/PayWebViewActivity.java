/*
 * Activity hosting a WebView for a payment page taken from the "url" extra, or, for a "weixin"
 * URL, launching payment directly without showing the page. Page JavaScript reaches click and
 * invoke through the names JHBack and JHMobile. The WebViewClient diverts some URLs to external
 * apps and reports statistics. External flows end in onFinished, which dismisses progress and
 * finishes the activity. When ConnectionHelper's permission check fails, invoke requests it, and
 * the launch resumes in onPermissionsGranted.
 */
package sdk.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLDecoder;
import java.util.List;

import sdk.pay.easypermissions.EasyPermissions;
import sdk.pay.model.PayLauncher;
import sdk.pay.model.PayRequest;
import sdk.pay.model.WeixinLauncher;
import sdk.pay.share.ShareCallbacks;
import sdk.pay.util.ConnectionHelper;
import sdk.pay.util.ErrorReporter;
import sdk.pay.util.Logger;
import sdk.pay.util.StatsReporter;
import sdk.pay.util.ToastUtil;

public class PayWebViewActivity extends FragmentActivity implements ShareCallbacks.ShareListener, EasyPermissions.PermissionCallbacks {
    private WebView webView;

    /**
     * Created lazily by showProgress and reused for later shows.
     */
    protected Dialog progressDialog;

    /**
     * Created by the first invoke and reused with a new URL afterwards; onPermissionsGranted
     * launches whatever this holds.
     */
    PayRequest payRequest;
    private StatsReporter reporter;

    //打开支付链接
    public static void start(Activity activity, String url) {
        // The URL travels in the "url" extra, which onCreate reads back.
        Intent intent = new Intent(activity, PayWebViewActivity.class);
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }

    private void configureSettings(WebSettings webSettings) {
        // JavaScript must be on for the page to call click and invoke through the interfaces added
        // in onCreate.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // 可以弹出js弹窗
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Below KitKat SINGLE_COLUMN is used; from KitKat on TEXT_AUTOSIZING is used instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        } else {
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }
    }

    /**
     * 由Js调用
     *
     * @param url
     */
    @JavascriptInterface
    public void click(final String url) {
        // JavascriptInterface methods run on a WebView background thread, which is why
        // showProgress and loadUrl post their work to the UI thread.
        Logger.log("click !!!!! ");
        showProgress();
        loadUrl(url);
    }

    private void loadUrl(final String url) {
        Logger.log("loadUrl ");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new processor with no callback is built for each click, so results of this
                // open are not delivered anywhere here.
                new PayProcessor(PayWebViewActivity.this, null).open(url, false);
            }
        });
    }


    //启动微信支付
    @JavascriptInterface
    public void invoke(String payUrl) {
        // Also called directly from onCreate on the UI thread, so reporter must already exist when
        // this runs.
        if (payRequest == null) {
            payRequest = new PayRequest(payUrl, this);
        } else {
            payRequest.setPayUrl(payUrl);
        }
        reporter.reportEvent("normal");

        // When the check fails, permission is requested and no progress is shown; the launch
        // happens later in onPermissionsGranted.
        if (!ConnectionHelper.check(this)) {
            ConnectionHelper.request(this);
        } else {
            showProgress();
            PayLauncher.launch(this, payRequest);
        }
        Logger.log("invoke end");
    }


    private class PayWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView loading the URL because an external app handles it.
            // The third branch defers to the default handling and only adds a statistics event for
            // one marker. For example, a URL starting with "weixin" goes to WeixinLauncher and
            // returns true.
            boolean result;
            Logger.verbose("shouldOverrideUrlLoading url = " + url);
            if (url.contains("myun.tenpay")) {
                reporter.reportEvent("QQ_normal");
                shareToFriendQQ(url, PayWebViewActivity.this);
                result = true;
            } else if (url.startsWith("weixin")) {
                reporter.reportEvent("WX_normal");
                WeixinLauncher.launch(getApplication().getBaseContext(), url, PayWebViewActivity.this);
                result = true;
            } else {
                if(url.contains("h5pay.jd")){
                    reporter.reportEvent("JD_normal");
                }
                result = super.shouldOverrideUrlLoading(view, url);
            }
            return result;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Logger.log("onPageFinished=" + url);
            // Only reports a statistics event when the finished page contains this marker; loading
            // is unaffected.
            if (url.contains("WeiXinImage.aspx")) {
                reporter.reportEvent("Scan code each other");
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling makes the WebView abandon any page whose certificate fails verification.
            handler.cancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so the caller receives this result code on every path, including back presses
        // and early finishes.
        setResult(sdk.pay.constant.PayConstant.RESULT_RETURN); // 返回调用方: 支付结果由商户服务器查询
        webView = new WebView(this);
        webView.setWebViewClient(new PayWebViewClient());

        configureSettings(webView.getSettings());
        // The same object is exposed under two names, so the page can call click and invoke
        // through either.
        webView.addJavascriptInterface(this, "JHBack");
        webView.addJavascriptInterface(this, "JHMobile");
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        Logger.log("onCreate");
        // Created before invoke can run, because invoke reports through it.
        reporter = new StatsReporter(this, this);
        reporter.reportEvent(null);
        if (!TextUtils.isEmpty(url)) {
            // A "weixin" URL never sets a content view. An empty or missing URL leaves the
            // activity blank with nothing loaded.
            if (url.startsWith("weixin")) {
                Logger.log("invoke");
                invoke(url);
            } else {
                webView.loadUrl(url);
                setContentView(webView);
            }
        }
    }

    private void shareToFriendQQ(String url, ShareCallbacks.ShareListener listener) {
        Logger.log("shareToFriendQQ url = " + url);
        // The one-argument decode uses the platform default charset and turns + into spaces.
        String msg = URLDecoder.decode(url);

        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity"));
        intent.setAction(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
        // The finally block always calls onFinished, so the activity closes whether the target app
        // opened or was missing.
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.show(this, "QQ can't be found!");
            ErrorReporter.getInstance().report("PayWebViewActivity shareToFriendQQ Exception e = " + e.getMessage());
        } finally {
            if (listener != null) {
                listener.onFinished();
            }
        }
        Logger.log("shareToFriendQQ end");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is torn down and nulled after the superclass call, so nothing may touch
        // webView after onDestroy.
        webView.stopLoading();
        webView.clearHistory();
        webView.removeAllViews();
        webView.destroy();
        webView = null;
    }

    @Override
    public void onFinished() {
        dismissProgress();
        finish();
    }

    private void dismissProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Does nothing when the dialog was never created or is already hidden.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    private void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.show();
                } else {
                    // Created once as cancelable with no cancel listener; later calls just show
                    // the same dialog again.
                    progressDialog = ProgressDialog.show(PayWebViewActivity.this, "", "正在支付...", false, true, null);
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is reported with code -2 before the default handling, which finishes the activity.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            reporter.reportCode(-2L);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Only the request made by ConnectionHelper resumes the launch, using the payRequest
        // stored by invoke.
        if (requestCode == ConnectionHelper.REQUEST_CODE) {
            PayLauncher.launch(this, payRequest);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Nothing happens for an ordinary denial. Only a permanent denial of external storage
        // offers the settings dialog.
        if (EasyPermissions.permissionPermanentlyDenied(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showStoragePermissionDialog();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions turns the raw result into calls to onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    private void showStoragePermissionDialog() {
        // The dialog has only a positive button, which opens this app's system settings page so
        // the user can grant storage access by hand.
        new AlertDialog.Builder(this).setTitle("请设置存储权限").setPositiveButton("去设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //进入App设置界面
                Intent getAppDetailSettingIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                startActivityForResult(getAppDetailSettingIntent, 1);
            }
        }).show();

    }
}
