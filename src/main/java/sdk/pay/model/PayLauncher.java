/*
 * Launches a link from the payment page: weixin links go to WeixinLauncher, and others are opened
 * with ACTION_VIEW carrying the caller's package name. An activity implementing ShareListener is
 * told when the attempt ends, whether or not an app was found.
 */
package sdk.pay.model;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import sdk.pay.share.ShareCallbacks;
import sdk.pay.util.Logger;
import sdk.pay.util.ToastUtil;

/**
 * 打开支付页给出的支付链接: weixin:// 交给微信, 其它交给能打开它的应用
 */
public final class PayLauncher {
    private PayLauncher() {
    }

    public static void launch(Activity activity, PayRequest request) {
        ShareCallbacks.ShareListener listener = activity instanceof ShareCallbacks.ShareListener ? (ShareCallbacks.ShareListener) activity : null;
        String url = request.getPayUrl();
        // Any URL starting with "weixin" matches this test.
        if (url.startsWith("weixin")) {
            WeixinLauncher.launch(activity, url, listener);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.putExtra("caller", request.getCaller());
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.error("PayLauncher " + e.getMessage());
            ToastUtil.show(activity, "无法打开支付应用");
        } finally {
            if (listener != null) {
                listener.onFinished();
            }
        }
    }
}
