/*
 * Reads one device id of the kind chosen at creation: the phone's IMEI, the system's ANDROID_ID,
 * or the build serial. A missing or forbidden value becomes an empty string. The kind comes either
 * from the caller or from the per-app-key setting read through PushManager, with ANDROID_ID as the
 * fallback.
 */
package com.dorrevex.internals;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * The device id of one kind (DeviceIdType): IMEI, ANDROID_ID or the hardware serial; "" when the
 * device has none or does not let the app read it, and for DeviceIdType.none.
 */
final class DeviceIdProvider {
    /** Setting that keeps, per app key, the kind registerAnId chose. */
    static final String TYPE_SETTING = "DEVICE_ID_TYPE@";

    private final Context context;
    private final DeviceIdType type;

    private DeviceIdProvider(Context context, DeviceIdType type) {
        this.context = context;
        this.type = type;
    }

    /** The kind chosen for this app key when it registered its anId, else ANDROID_ID. */
    static DeviceIdProvider create(Context context, String appKey) {
        // A missing or unknown setting matches no DeviceIdType name, so the default stays.
        // Matching is exact and case-sensitive.
        String saved = new PushManager(context).getSetting(TYPE_SETTING + appKey);
        DeviceIdType type = DeviceIdType.android_id;
        for (DeviceIdType t : DeviceIdType.values()) {
            if (t.name().equals(saved)) {
                type = t;
            }
        }
        return new DeviceIdProvider(context, type);
    }

    static DeviceIdProvider create(Context context, DeviceIdType type) {
        return new DeviceIdProvider(context, type);
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    String getDeviceId() {
        String id = null;
        try {
            switch (type) {
                case imei:
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    // No telephony service gives no id rather than an error.
                    id = tm == null ? null : tm.getDeviceId();
                    break;
                case android_id:
                    id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    break;
                case serial:
                    // The placeholder Build.UNKNOWN counts as no serial.
                    id = Build.UNKNOWN.equals(Build.SERIAL) ? null : Build.SERIAL;
                    break;
                // Any other kind, none included, reads no id.
                default:
                    break;
            }
        } catch (SecurityException e) {
            // READ_PHONE_STATE not granted
        }
        // Callers always get a string, never null.
        return id == null ? "" : id;
    }
}
