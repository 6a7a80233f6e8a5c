/*
 * Opens a weixin link with ACTION_VIEW and shows a toast when no installed app can handle it.
 */
package sdk.pay.model;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import sdk.pay.share.ShareCallbacks;
import sdk.pay.util.Logger;
import sdk.pay.util.ToastUtil;

/**
 * 以 weixin:// 链接拉起微信支付
 */
public final class WeixinLauncher {
    private WeixinLauncher() {
    }

    public static void launch(Context context, String url, ShareCallbacks.ShareListener listener) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A new task lets a non-activity Context start the intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.error("WeixinLauncher " + e.getMessage());
            ToastUtil.show(context, "请先安装微信");
        } finally {
            if (listener != null) {
                // Runs after success and failure alike; listener may be null.
                listener.onFinished();
            }
        }
    }
}
