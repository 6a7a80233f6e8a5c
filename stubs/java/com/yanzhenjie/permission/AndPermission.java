// Stand-in for AndPermission (com.yanzhenjie.permission): entry point of runtime permission requests.
package com.yanzhenjie.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.List;

public final class AndPermission {

    private AndPermission() {
    }

    /** Starts building a request made from this context. */
    public static Request with(Context context) {
        return new Request(context);
    }

    /**
     * True when one of the denied permissions may no longer be asked for ("never ask again"):
     * only the system settings can grant it then.
     */
    public static boolean hasAlwaysDeniedPermission(Context context, List<String> deniedPermissions) {
        for (String permission : deniedPermissions) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                continue;
            }
            boolean neverAsk = context instanceof Activity
                    ? !ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission)
                    : PermissionActivity.neverAsk.contains(permission);
            if (neverAsk) {
                return true;
            }
        }
        return false;
    }

    /** The app's settings page, for permissions that are always denied. */
    public static SettingService permissionSetting(Context context) {
        return new SettingService(context);
    }
}
