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

    /** Seeded engine and server state, and a new engine session for the app (its old handle is gone with the reset). */
    public static void fresh() {
        forgetFileRoots();
        EngineWorld.reset();
        MouseApplication.getInstance().resetSession();
        BackendServer.start();
        BackendServer.reset();
    }

    /**
     * FileProvider keeps the storage roots of the first test in a static cache, while every test
     * gets its own storage folders: drop them so the provider reads the current ones.
     */
    public static void forgetFileRoots() {
        try {
            java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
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
