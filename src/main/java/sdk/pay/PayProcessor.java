/*
 * Opens a payment page URL either in the SDK's own web activity, started for a result, or in an
 * external browser. config only marks sandbox in the log and may be null.
 */
package sdk.pay;

import android.app.Activity;
import android.content.Intent;

import sdk.pay.callback.PayCallback;
import sdk.pay.constant.PayConstant;
import sdk.pay.model.PayConfig;
import sdk.pay.util.Logger;

/**
 * 打开支付链接: 应用内为 PayWebViewActivity (返回到调用方的 onActivityResult), 否则交给外部浏览器
 */
final class PayProcessor {
    private final Activity activity;
    private final PayCallback callback;
    private final PayConfig config;

    PayProcessor(Activity activity, PayCallback callback, PayConfig config) {
        this.activity = activity;
        this.callback = callback;
        this.config = config;
    }

    PayProcessor(Activity activity, PayCallback callback) {
        this(activity, callback, null);
    }

    void open(String url, boolean inApp) {
        Logger.debug("open " + url + (config != null && config.isSandbox() ? " (sandbox)" : ""));
        if (inApp) {
            Intent intent = new Intent(activity, PayWebViewActivity.class);
            intent.putExtra("url", url);
            activity.startActivityForResult(intent, PayConstant.REQUEST_CODE);
        } else {
            new BrowserLauncher(activity).openInBrowser(url);
        }
        // RESULT_OPEN is sent right after the start request whichever way was taken; it does not
        // wait for the page itself.
        if (callback != null) {
            callback.onPayResult(PayConstant.RESULT_OPEN);
        }
    }
}
