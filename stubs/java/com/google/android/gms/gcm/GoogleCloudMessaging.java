// Stand-in for Google Play Services GCM (com.google.android.gms.gcm): registration as on a device whose GCM service cannot be reached.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Looper;

import java.io.IOException;

/**
 * register/unregister ask the Play services GCM service on the device. GCM's connection servers
 * no longer answer, and this host has no GCM service, so after the call checks every request ends
 * with ERROR_SERVICE_NOT_AVAILABLE, as on a device where the service cannot be reached.
 */
public class GoogleCloudMessaging {
    public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
    public static final String ERROR_MAIN_THREAD = "MAIN_THREAD";

    private static final GoogleCloudMessaging INSTANCE = new GoogleCloudMessaging();

    private GoogleCloudMessaging() {
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return INSTANCE;
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IllegalArgumentException("No senderIds");
        }
        ask();
        return null;
    }

    public void unregister() throws IOException {
        ask();
    }

    /** The blocking call to the GCM service: never on the main thread; the service does not answer. */
    private void ask() throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IOException(ERROR_MAIN_THREAD);
        }
        throw new IOException(ERROR_SERVICE_NOT_AVAILABLE);
    }
}
