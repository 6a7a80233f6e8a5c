// Stand-in for ShareSDK's OnekeyShare: shares an image to WeChat Moments; the user sends, fails or cancels in the platform's dialog.
package cn.sharesdk.onekeyshare;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

public class OnekeyShare {
    private String imagePath;
    private PlatformActionListener callback;
    /** Whether authorising may go through the platform's app; nothing here needs authorising. */
    private boolean sso = true;

    public void disableSSOWhenAuthorize() {
        sso = false;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    /**
     * This stub always shares straight to WechatMoments, while ShareSDK's OnekeyShare first shows
     * its list of platforms unless one was set.
     */
    public void show(Context context) {
        Platform moments = new Platform(context, "WechatMoments");
        moments.setPlatformActionListener(callback);
        moments.share(imagePath);
    }
}
