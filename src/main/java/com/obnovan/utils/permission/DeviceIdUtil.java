/*
 * Builds a device identifier by joining the Android ID and the build serial, then hashing the
 * result with MD5 into 32 lowercase hex characters. If MD5 is unavailable, the unhashed joined
 * string is returned instead.
 */
package com.obnovan.utils.permission;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 得到设备编号Device ID
 */

public class DeviceIdUtil {

    /**
     * Device ID=(androidid + serial)--->md5值
     */
    public static String getDeviceId(Context context) {
        // String concatenation turns a null ANDROID_ID into the text "null" rather than failing.
        String deviceId = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID)
                + android.os.Build.SERIAL;

        try {
            deviceId = md5(deviceId);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return deviceId;
    }

    /**
     * md5, as lowercase hex
     */
    private static String md5(String str) throws NoSuchAlgorithmException {
        // getBytes uses the platform default charset, so the hash depends on that encoding.
        byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes());
        StringBuilder sb = new StringBuilder();
        String s;
        for (int i = 0; i < digest.length; i++) {
            // Masking with 0xFF makes a negative byte such as -1 read as 255, giving "ff" instead
            // of the sign-extended "ffffffff".
            s = Integer.toHexString(0xFF & digest[i]);
            // One-digit values get a leading zero, so 0x0A becomes "0a" and every byte adds
            // exactly two characters.
            if (s.length() < 2)
                sb.append(0);
            sb.append(s);
        }
        return sb.toString();
    }
}
