/*
 * Holds the device fields sent with each payment request: the package name comes from the
 * activity, the rest from setters, and toQuery renders them, with the current Build.MODEL, as a
 * query fragment appended after the order query.
 */
package sdk.pay.util;

import android.app.Activity;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 随支付请求上报的设备信息
 */
public class DeviceInfo {
    private final Info info = new Info();

    public DeviceInfo(Activity activity) {
        info.appPackage = activity.getPackageName();
    }

    public Info getInfo() {
        return info;
    }

    public static class Info {
        private String platform;
        private String deviceId;
        private String channelName;
        private String appPackage;

        public void setPlatform(String platform) {
            this.platform = platform;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public void setChannelName(String channelName) {
            this.channelName = channelName;
        }

        /** "&platform=..&device=..&channel=..&model=..&package=.." */
        public String toQuery() {
            try {
                // Starts with '&' so it can follow another query directly; null fields become
                // empty values, so only package a.b set gives
                // "&platform=&device=&channel=&model=<model>&package=a.b".
                return "&platform=" + enc(platform) + "&device=" + enc(deviceId) + "&channel=" + enc(channelName)
                        + "&model=" + enc(Build.MODEL) + "&package=" + enc(appPackage);
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }

        private static String enc(String value) throws UnsupportedEncodingException {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        }
    }
}
