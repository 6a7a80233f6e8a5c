/*
 * Keeps the signed-in IM account as a user id and a client id in the private "im_session"
 * preferences. One shared instance serves the running application, and a client id being present
 * is what counts as signed in.
 */
package com.obnovan.mouse.im.photo;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnovan.mouse.MouseApplication;

/**
 * The IM account signed in on this device (its IM user id and client id), kept across restarts.
 */
public class UserSession {

    private static UserSession instance;
    private final Context app;
    private final SharedPreferences prefs;

    private UserSession(Context app) {
        this.app = app;
        prefs = app.getSharedPreferences("im_session", Context.MODE_PRIVATE);
    }

    public static synchronized UserSession getInstance(Context context) {
        // A new application (next test, restarted process) gets a session over its own prefs.
        // The running application's instance, also for a context of an earlier one.
        Context app = MouseApplication.getInstance() != null ? MouseApplication.getInstance() : context.getApplicationContext();
        // The application context is compared by identity, so a new Application replaces the
        // cached session; keeping the old one would read preferences through a dead context.
        if (instance == null || instance.app != app) {
            instance = new UserSession(app);
        }
        return instance;
    }

    public boolean isLoggedIn() {
        // Depends on client_id alone; a stored user id without a client id counts as signed out.
        return getClientId() != null;
    }

    public String getUserId() {
        return prefs.getString("user_id", null);
    }

    public String getClientId() {
        return prefs.getString("client_id", null);
    }

    public void login(String userId, String clientId) {
        // commit writes synchronously, so a getClientId or isLoggedIn call right after returns the
        // new values.
        prefs.edit().putString("user_id", userId).putString("client_id", clientId).commit();
    }

    public void logout() {
        // Clears every key in "im_session", both ids together.
        prefs.edit().clear().commit();
    }
}
