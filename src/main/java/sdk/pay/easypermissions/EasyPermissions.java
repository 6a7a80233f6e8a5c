/*
 * Helpers for runtime permissions: one tells whether a permission is denied with no rationale to
 * show, the other splits a result into granted and denied lists and calls each receiver
 * implementing PermissionCallbacks.
 */
package sdk.pay.easypermissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限结果的分发
 */
public final class EasyPermissions {

    public interface PermissionCallbacks {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    private EasyPermissions() {
    }

    /** 未授予且系统不再弹出说明 (用户选了"不再询问") */
    public static boolean permissionPermanentlyDenied(Activity activity, String perm) {
        // Also true for a permission never requested, since no rationale is shown before the first
        // request.
        return ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED
                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, perm);
    }

    /** 把结果分成授予 / 拒绝两组, 交给实现了 PermissionCallbacks 的接收者 */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, Object... receivers) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        // grantResults must be at least as long as permissions, or the loop throws.
        for (int i = 0; i < permissions.length; i++) {
            (grantResults[i] == PackageManager.PERMISSION_GRANTED ? granted : denied).add(permissions[i]);
        }
        for (Object receiver : receivers) {
            if (receiver instanceof PermissionCallbacks) {
                // Empty lists are skipped, so a receiver gets at most one call of each kind; all
                // receivers share the same list objects.
                if (!granted.isEmpty()) {
                    ((PermissionCallbacks) receiver).onPermissionsGranted(requestCode, granted);
                }
                if (!denied.isEmpty()) {
                    ((PermissionCallbacks) receiver).onPermissionsDenied(requestCode, denied);
                }
            }
        }
    }
}
