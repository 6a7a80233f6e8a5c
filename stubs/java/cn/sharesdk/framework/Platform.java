// Stand-in for ShareSDK's Platform: one social platform; the user answers its prompts (send, fail, cancel) in a dialog as in the platform's own app.
package cn.sharesdk.framework;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

public class Platform {
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    private final Context context;
    private final String name;
    private PlatformActionListener listener;

    public Platform(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /** Asks the user to authorise this app; on consent res holds the account's openid, unionid and nickname. */
    public void showUser(String account) {
        // The account argument is ignored here, whereas ShareSDK's showUser fetches that account's
        // details, or the authorised user's own when it is null.
        ask("授权登录", "是否允许该应用获取你的微信公开信息（昵称、头像）？", "允许", ACTION_USER_INFOR);
    }

    /** Shares the picture at imagePath; one that cannot be read fails at once. */
    public void share(String imagePath) {
        // ShareSDK's Platform shares a ShareParams object through share(ShareParams); this stub
        // takes a picture path and reports an unreadable one to the listener before share returns.
        if (imagePath == null || BitmapFactory.decodeFile(imagePath) == null) {
            if (listener != null) {
                listener.onError(this, ACTION_SHARE, new FileNotFoundException("cannot read image " + imagePath));
            }
            return;
        }
        ask("分享到微信朋友圈", "分享这张图片到朋友圈？", "发送", ACTION_SHARE);
    }

    /** The dialog the platform's app shows. */
    private void ask(String title, String message, String ok, final int action) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onComplete(Platform.this, action, action == ACTION_USER_INFOR ? account() : new HashMap<String, Object>());
                        }
                    }
                })
                .setNeutralButton("网络异常", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onError(Platform.this, action, new IOException("network unreachable"));
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onCancel(Platform.this, action);
                        }
                    }
                })
                .setCancelable(false)
                .show();
    }

    /** The device's account on this platform: made once, then kept. */
    private HashMap<String, Object> account() {
        SharedPreferences prefs = context.getSharedPreferences("sharesdk_" + name, Context.MODE_PRIVATE);
        String unionid = prefs.getString("unionid", null);
        if (unionid == null) {
            unionid = "o" + UUID.randomUUID().toString().replace("-", "").substring(0, 27);
            prefs.edit().putString("unionid", unionid).putString("openid", "o" + UUID.randomUUID().toString().replace("-", "").substring(0, 27)).apply();
        }
        HashMap<String, Object> res = new HashMap<>();
        res.put("unionid", unionid);
        res.put("openid", prefs.getString("openid", ""));
        // A fixed nickname, unlike the real platform, which returns the user's own.
        res.put("nickname", "微信用户");
        return res;
    }
}
