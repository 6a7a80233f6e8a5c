/*
 * Builds a repeatable device id: nameUUIDFromBytes hashes the seed, so equal inputs always give
 * the same UUID, and a null ANDROID_ID becomes the text "null" in the seed.
 */
package sdk.pay.util;

import android.app.Activity;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.Charset;
import java.util.UUID;

public final class DeviceUtil {
    private DeviceUtil() {
    }

    /** 由 ANDROID_ID 与机型得到的稳定设备号 (UUID 形式) */
    public static String getDeviceId(Activity activity) {
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = androidId + "/" + Build.MANUFACTURER + "/" + Build.MODEL;
        return UUID.nameUUIDFromBytes(seed.getBytes(Charset.forName("UTF-8"))).toString();
    }
}
