// Stand-in for ShareSDK's WechatHandlerActivity: the screen WeChat opens in the app; hands its request to the subclass and closes.
package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * WeChat starts it with "_wxapi_command_type" (3 get a message from the app, 4 show the app's
 * message) and, for an app-extend message, "_wxappextendobject_extInfo".
 */
public abstract class WechatHandlerActivity extends Activity {
    public static final int COMMAND_GETMESSAGE_FROM_WX = 3;
    public static final int COMMAND_SHOWMESSAGE_FROM_WX = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String extInfo = intent.getStringExtra("_wxappextendobject_extInfo");
        WXMediaMessage msg = extInfo == null ? null : new WXMediaMessage(new WXAppExtendObject(extInfo));
        switch (intent.getIntExtra("_wxapi_command_type", 0)) {
            case COMMAND_GETMESSAGE_FROM_WX:
                onGetMessageFromWXReq(msg);
                break;
            case COMMAND_SHOWMESSAGE_FROM_WX:
                onShowMessageFromWXReq(msg);
                break;
            default:
                break;
        }
        finish();
    }

    public abstract void onGetMessageFromWXReq(WXMediaMessage msg);

    public abstract void onShowMessageFromWXReq(WXMediaMessage msg);
}
