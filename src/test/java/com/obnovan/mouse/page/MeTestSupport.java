/*
 * Shared setup steps for the Me-tab tests. signIn rebuilds the engine world, clears the app
 * session and restarts the backend before signing in, so each test starts from the seeded data.
 * bindIm needs a prior sign-in, because it asks the backend for the IM account through the user
 * handle and stores the answer as the current IM user. The remaining helpers drive the Robolectric
 * UI: they give the window a fixed layout so list rows get view holders, let pending work settle
 * before reading the next started activity, and click inside the latest dialog.
 */
package com.obnovan.mouse.page;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.obnovan.host.AppHost;
import com.obnovan.host.engine.EngineWorld;
import com.obnovan.host.server.BackendServer;
import com.obnovan.mouse.MouseApplication;
import com.obnovan.mouse.capi.CommunityUser;
import com.obnovan.mouse.im.controller.IMUserManager;
import com.obnovan.mouse.im.model.User;

import org.json.JSONObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Steps the Me-tab tests share. */
public final class MeTestSupport {

    /**
     * Holds only static helpers, so the constructor is private.
     */
    private MeTestSupport() {
    }

    /** Fresh engine and server, signed in as 小花鼠 (10001). */
    public static void signIn() {
        signIn("13800000001", "123456");
    }

    /** Fresh engine and server, signed in with phone and password; password null registers phone with a code. */
    public static long signIn(String phone, String password) {
        // The engine world and session are cleared before the server starts and resets, so nothing
        // from an earlier test carries into this sign-in.
        EngineWorld.reset();
        MouseApplication.getInstance().resetSession();
        BackendServer.start();
        BackendServer.reset();
        if (password == null) {
            CommunityUser.getInstance().verifyCode(MouseApplication.userHandle, phone);
            // The code the engine recorded for the phone is read back and passed to AppHost.signIn
            // in place of a password.
            password = EngineWorld.lastCode(phone);
        }
        AppHost.signIn(phone, password);
        // Returns the engine's id for the phone, so a test that registered a new number can build
        // expected URLs with it.
        return EngineWorld.accountByPhone(phone).id;
    }

    /** Binds the IM account as the start screen does (backend /arrownock/login) and keeps it as the IM user. */
    public static User bindIm() throws Exception {
        // The URL is built from the user handle through getRealUrl, so a signIn must run first.
        String url = CommunityUser.getInstance().getRealUrl(MouseApplication.userHandle, "https://api.service.example/arrownock/login");
        // try-with-resources closes the response after its body is read; the body's data object
        // supplies the three IM ids.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            JSONObject data = new JSONObject(response.body().string()).getJSONObject("data");
            User user = new User();
            user.userName = data.getString("user_id");
            user.userId = data.getString("arrownock_user_id");
            user.clientId = data.getString("arrownock_client_id");
            user.nickname = "小花鼠";
            // The IM manager keeps what user.update() returns, while the local object is returned
            // to the caller.
            IMUserManager.getInstance(MouseApplication.getAppContext()).setCurrentUser(user.update());
            return user;
        }
    }

    /** Lays the screen out so list rows exist. */
    public static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Exact specs of 1080 by 4000 pixels give the window a fixed size, so the RecyclerView
        // rows are bound and findViewHolderForAdapterPosition can find them.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 4000);
    }

    public static Intent nextStarted() {
        // Settling first records a start that a click triggered asynchronously; the result is null
        // when no activity was started.
        AppHost.settle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Clicks a view of the dialog shown last. */
    public static void clickInDialog(int id) {
        // getLatestDialog returns null when no dialog was shown, so this fails unless one is open;
        // the settle afterwards lets the click's work finish.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        AppHost.settle();
    }
}
