/*
 * Turns a list of permanently refused permissions into readable names and shows one alert that
 * lists them one per line. The alert's buttons go to the permission library's settings service:
 * the positive "setting" button calls execute and the negative button calls cancel. Only the
 * application context is kept.
 */
package com.obnovan.utils.permission;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.obnovan.mouse.R;
import com.obnovan.utils.CommonUtils;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.SettingService;

import java.util.List;

/**
 * 权限被永久拒绝时的处理
 */

public class AlwaysDeniedHandler {
    /**
     * Holds the application context rather than the context passed in, so the handler does not
     * keep an Activity alive.
     */
    private final Context appContext;

    public AlwaysDeniedHandler(Context context) {
        appContext = context.getApplicationContext();
    }

    public void showAlwaysDeniedDialog(List<String> denyPermissions) {
        List<String> permissionNames = Permission.transformText(appContext, denyPermissions);
        // The names are joined with newlines and put into the format argument of the string
        // resource, so names A and B become "A\nB" inside the message.
        String message = appContext.getString(R.string.message_permission_always_failed, TextUtils.join("\n", permissionNames));
        // One SettingService is obtained per dialog and shared by both button handlers.
        final SettingService setting = AndPermission.permissionSetting(appContext);
        CommonUtils.showAlertDialog(appContext, appContext.getString(R.string.title_dialog),
                message,
                appContext.getString(R.string.setting),
                appContext.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any other button code, such as a neutral button, falls through without
                        // calling the settings service.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                setting.cancel();
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                setting.execute();
                                break;
                            }
                        }
                    }
                },
                null,
                false);
    }

}
