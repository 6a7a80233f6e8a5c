// Stand-in for the device around the app in tests: signs a user in through the engine stand-in and lets its events arrive.
package com.obnovan.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obnovan.host.engine.EngineWorld;
import com.obnovan.host.server.BackendServer;
import com.obnovan.mouse.MouseApplication;
import com.obnovan.mouse.capi.CommunityUser;
import com.obnovan.utils.SharedPrefsUtil;

public final class AppHost {

    private AppHost() {
    }

    /** Lets queued engine events reach the app and the main thread handle what they posted. */
    public static void settle() {
        for (int i = 0; i < 3; i++) {
            EngineWorld.awaitIdle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits up to timeoutMs for an HTTP reply or a background task, handling main-thread work meanwhile. */
    public static void settleUntil(java.util.concurrent.Callable<Boolean> done, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            settle();
        }
    }

    /** Signs the app's user in with phone and password, and saves the login as the app does. */
    public static void signIn(String phone, String password) {
        BackendServer.start();
        CommunityUser.getInstance().loginByPhone(MouseApplication.userHandle, phone, password);
        settle();
        EngineWorld.Account account = EngineWorld.accountByPhone(phone);
        SharedPrefsUtil.putPreference(MouseApplication.getAppContext(), "user_id", account.id);
        SharedPrefsUtil.putPreference(MouseApplication.getAppContext(), "user_token", account.token);
    }
}
