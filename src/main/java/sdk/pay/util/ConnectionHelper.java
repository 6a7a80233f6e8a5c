/*
 * Checks and requests a single permission; the answer comes back through the activity's
 * onRequestPermissionsResult with REQUEST_CODE, where EasyPermissions can split it.
 */
package sdk.pay.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * 拉起支付前要的存储权限 (保存支付二维码), 请求码 1
 */
public final class ConnectionHelper {
    public static final int REQUEST_CODE = 1;

    private ConnectionHelper() {
    }

    public static boolean check(Activity activity) {
        // True only when the permission is granted now; says nothing about earlier requests.
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void request(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
    }
}
