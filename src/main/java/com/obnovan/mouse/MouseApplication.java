/*
 * onCreate starts the engine and gives it a user handle. onUserEvent, called on the engine's
 * thread, reads each event and posts a bean on the event bus. A login is built in two steps: the
 * token event fills pendingLogin, and the user info event that follows completes it, posts it and
 * sets userId. The handle is mirrored under "user_handle" in preferences, so clearUserData and
 * resetSession write it back each time.
 */
package com.obnovan.mouse;

import android.app.Application;
import android.content.Context;

import com.obnovan.mouse.bean.LoginResult;
import com.obnovan.mouse.bean.UserMoney;
import com.obnovan.mouse.bean.VersionBean;
import com.obnovan.mouse.capi.CallBack.UserEventCallBack;
import com.obnovan.mouse.capi.Community;
import com.obnovan.mouse.capi.CommunityEvent;
import com.obnovan.mouse.capi.CommunityUser;
import com.obnovan.mouse.capi.ConstantsCapi;
import com.obnovan.mouse.capi.bean.UserInfo;
import com.obnovan.mouse.capi.event.EventBusManager;
import com.obnovan.mouse.capi.event.UserEvent;
import com.obnovan.mouse.crash.CustomActivityOnCrash;
import com.obnovan.utils.CommonUtils;
import com.obnovan.utils.Logger;
import com.obnovan.utils.SharedPrefsUtil;
import com.obnovan.utils.UmengStats;

import org.json.JSONObject;

/**
 * The process: starts the engine and keeps the signed-in user's handle, turns the engine's user
 * events into bus events, keeps the update info that update.json gave, and installs the crash
 * screen and the statistics uploader.
 */
public class MouseApplication extends Application implements UserEventCallBack {

    private static final String tag = "MouseApplication";
    private static MouseApplication instance;

    /** Handle of the engine's user object (CommunityUser.alloc). */
    public static long userHandle;
    /** The signed-in user's server id. */
    public static long userId;
    /** update.json, read by MainActivity at start. */
    public static VersionBean updateInfo;

    /** Id and token of the login under way, from event 41 until its user info (5) arrives. */
    private LoginResult pendingLogin;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        CustomActivityOnCrash.install(this);
        UmengStats.init(this);

        // soInit must come before alloc and setEventCallback. The new handle is saved at once so
        // that the preference names the live handle.
        Community.getInstance().soInit(getString(R.string.community_app_id), getString(R.string.community_app_key));
        userHandle = CommunityUser.getInstance().alloc();
        SharedPrefsUtil.putPreference(this, "user_handle", userHandle);
        CommunityUser.getInstance().setEventCallback(userHandle, this);
    }

    /** Called from the engine's thread for every event of the user handle. */
    @Override
    public void onUserEvent(long handle, long eventId) {
        long event = Community.getInstance().getEvent(eventId);
        int type = CommunityEvent.getInstance().getType(event);
        String data = CommunityEvent.getInstance().getData(event);
        // The event is released right after its type and data are copied, so nothing below touches
        // the event handle.
        Community.getInstance().releaseEvent(event);
        Logger.d(tag, "user event " + type + ": " + data);
        try {
            switch (type) {
                case ConstantsCapi.EVENT_TYPE_USER_LOGIN:
                    // Only a refusal carries data here; it is posted with result 0 and the error
                    // text. Empty data posts nothing, because a success is reported later by the
                    // user info event.
                    if (!CommonUtils.isEmpty(data)) {
                        LoginResult refused = new LoginResult();
                        refused.setError(new JSONObject(data).optString("error"));
                        EventBusManager.getInstance().post(refused);
                    }
                    break;
                case ConstantsCapi.EVENT_TYPE_USER_LOGIN_TOKEN:
                    JSONObject token = new JSONObject(data);
                    // A new token replaces any earlier pending login. getLong and getString throw
                    // when a key is missing, and the catch below logs that.
                    pendingLogin = new LoginResult();
                    pendingLogin.setId(token.getLong("loginId"));
                    pendingLogin.setToken(token.getString("loginToken"));
                    break;
                case ConstantsCapi.EVENT_TYPE_USER_INFO:
                    // Info that arrives with no login pending is ignored. The pending login is
                    // cleared before posting, so a later info event cannot post the same login
                    // twice. Missing keys give empty strings and gender 0.
                    if (pendingLogin != null) {
                        JSONObject info = new JSONObject(data);
                        LoginResult result = pendingLogin;
                        pendingLogin = null;
                        result.setResult(1);
                        result.setName(info.optString("nickname"));
                        result.setGender(info.optInt("gender"));
                        result.setImage(info.optString("headImg"));
                        result.setSignature(info.optString("signature"));
                        userId = result.getId();
                        EventBusManager.getInstance().post(result);
                    }
                    break;
                case ConstantsCapi.EVENT_TYPE_UPDATE_USER_INFO:
                    EventBusManager.getInstance().post(CommonUtils.getGson().fromJson(data, UserInfo.class));
                    break;
                case ConstantsCapi.EVENT_TYPE_USE_MONEY:
                    EventBusManager.getInstance().post(new UserEvent.UserMoneyChange(
                            CommonUtils.getGson().fromJson(data, UserMoney.class)));
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Logger.e(tag, "bad user event " + type + ": " + e);
        }
    }

    public static MouseApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        // instance is set in onCreate, so a call before that throws a NullPointerException.
        return instance.getApplicationContext();
    }

    /** Lets the engine go before the process ends. */
    public void exit() {
        // userHandle keeps its old value after free; resetSession is the path that allocates a new
        // one.
        CommunityUser.getInstance().free(userHandle);
    }

    /** Forgets the saved login so the next start goes to the login screen. */
    public void clearLoginState() {
        SharedPrefsUtil.putPreference(this, "user_token", "");
        // The token becomes empty and the id becomes 0, while the handle and the other preferences
        // stay.
        SharedPrefsUtil.putPreference(this, "user_id", 0L);
    }

    /** Drops the signed-in user's preferences; the guide is not shown again. */
    public void clearUserData() {
        SharedPrefsUtil.clearPreferences(this);
        // clearPreferences wipes every key, so the guide flag and the current handle are written
        // back afterwards.
        SharedPrefsUtil.putPreference(this, "isFirstOpenApp", false);
        SharedPrefsUtil.putPreference(this, "user_handle", userHandle);
    }

    /** Starts a new engine session for the next login. */
    public void resetSession() {
        // The old handle is freed before a new one is made. The callback must be set again because
        // it is registered per handle.
        userId = 0;
        CommunityUser.getInstance().free(userHandle);
        userHandle = CommunityUser.getInstance().alloc();
        SharedPrefsUtil.putPreference(this, "user_handle", userHandle);
        CommunityUser.getInstance().setEventCallback(userHandle, this);
    }
}
