package com.obnovan.mouse;

import android.app.Application;
import android.content.Context;

import com.obnovan.mouse.bean.VersionBean;
import com.obnovan.mouse.common.ActivityStack;
import com.obnovan.mouse.crash.CustomActivityOnCrash;
import com.obnovan.utils.SharedPrefsUtil;
import com.obnovan.utils.UmengStats;

/**
 * The process: keeps the signed-in user's engine handle and the update info that update.json
 * gave, and installs the crash screen and the statistics uploader.
 */
public class MouseApplication extends Application {

    private static MouseApplication instance;

    /** Handle of the engine's user object (CommunityUser.alloc). */
    public static long userHandle;
    /** The signed-in user's server id. */
    public static long userId;
    /** update.json, read by MainActivity at start. */
    public static VersionBean updateInfo;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        CustomActivityOnCrash.install(this);
        UmengStats.init(this);
    }

    public static MouseApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    /** Finishes every screen and ends the process. */
    public void exit() {
        UmengStats.onKillProcess(this);
        ActivityStack.getInstance().finishAll();
        System.exit(0);
    }

    /** Forgets the saved login so the next start goes to the login screen. */
    public void clearLoginState() {
        SharedPrefsUtil.putPreference(this, "user_token", "");
        SharedPrefsUtil.putPreference(this, "user_id", 0L);
    }

    /** Drops every preference of the signed-in user. */
    public void clearUserData() {
        SharedPrefsUtil.clearPreferences(this);
        // Seen the guide already: keep it from showing again.
        SharedPrefsUtil.putPreference(this, "isFirstOpenApp", false);
    }

    public void resetSession() {
        userId = 0;
    }
}
