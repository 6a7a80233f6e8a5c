/*
 * Checks how sign-in ties the app to the IM client. Signing in puts the client online on ImServer
 * and connects ImConnectionHelper, and logout takes it offline. For an unbound user, the Friend
 * tab binds first, or on a server error hides the progress and stays unbound. The bound state
 * lives in the arrownock_bind preference, which unboundMain forces to false before it launches
 * MainActivity.
 */
package com.obnovan.mouse.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.obnovan.host.AppHost;
import com.obnovan.host.engine.EngineWorld;
import com.obnovan.host.im.ImServer;
import com.obnovan.host.server.BackendServer;
import com.obnovan.mouse.MouseApplication;
import com.obnovan.mouse.R;
import com.obnovan.mouse.bean.LoginResult;
import com.obnovan.mouse.common.ImConnectionHelper;
import com.obnovan.mouse.im.controller.IMManager;
import com.obnovan.mouse.im.controller.IMUserManager;
import com.obnovan.mouse.im.model.User;
import com.obnovan.mouse.page.MainActivity;
import com.obnovan.utils.SharedPrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ImBindingTest {

    @Test
    public void loginConnectsTheImClientAndLogoutDisconnectsIt() throws Exception {
        // Cleared for the same reason as in unboundMain, so the helper is built anew for this run.
        ImConnectionHelper.instance = null;
        Context app = MouseApplication.getAppContext();
        User user = ImTestSupport.signIn();
        assertTrue(ImServer.isOnline(user.clientId));
        assertEquals(user.clientId, IMManager.getInstance(app).getCurrentClientId());
        assertTrue(ImConnectionHelper.getInstance(app).isConnected());
        // The profile comes from the social server.
        AppHost.settleUntil(() -> IMUserManager.getInstance(app).getCurrentUser().userPhotoUrl != null, 10000);

        // Logout reaches ImServer after a delay, so the wait comes before the null-user and
        // disconnected checks.
        IMUserManager.getInstance(app).logout();
        AppHost.settleUntil(() -> !ImServer.isOnline(user.clientId), 10000);
        assertNull(IMUserManager.getInstance(app).getCurrentUser());
        assertFalse(ImConnectionHelper.getInstance(app).isConnected());
    }

    /** The main screen of 小花鼠, signed in but not bound to IM. */
    private static ActivityController<MainActivity> unboundMain() {
        ImConnectionHelper.instance = null; // a new process: the helper keeps the first context
        // The same full reset as WorldHost.reset, so accounts and the IM identity start from the
        // fixture data.
        EngineWorld.reset();
        MouseApplication.getInstance().resetSession();
        BackendServer.start();
        BackendServer.reset();
        AppHost.signIn("13800000001", "123456");
        // Forced after sign-in, so the Friend tab has to go through binding.
        SharedPrefsUtil.putPreference(MouseApplication.getAppContext(), "arrownock_bind", false);
        LoginResult result = new LoginResult();
        result.setResult(1);
        result.setId(10001L);
        result.setName("小花鼠");
        result.setImage("");
        result.setSignature("");
        // Returns the controller after setup so a caller can drive pause, stop and destroy itself.
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(MouseApplication.getAppContext(), MainActivity.class).putExtra("mLoginResult", result)).setup();
    }

    @Test
    public void theFriendTabOfAnUnboundUserBindsAndConnectsFirst() throws Exception {
        MainActivity main = unboundMain().get();
        main.findViewById(R.id.friend_mains).performClick();
        AppHost.settleUntil(() -> main.friendFragment != null && main.friendFragment.isVisible(), 10000);
        // The expected client id comes from the backend's IM identity for account 10001.
        String client = BackendServer.imIdentity(10001).clientId;
        AppHost.settleUntil(() -> ImServer.isOnline(client), 10000);
        assertEquals(true, SharedPrefsUtil.getPreference(main, "arrownock_bind", false));
    }

    @Test
    public void aFailedBindHidesTheProgressAndStaysUnbound() throws Exception {
        ActivityController<MainActivity> main = unboundMain();
        // Set after launch but before the tab click, because binding starts only on that click.
        BackendServer.answer("/arrownock/login", 500, "");
        main.get().findViewById(R.id.friend_mains).performClick();
        AppHost.settleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000);
        // Read with a default of true, so a missing value also fails the check.
        assertEquals(false, SharedPrefsUtil.getPreference(main.get(), "arrownock_bind", true));
        // Tears the activity down through its lifecycle, which the controller allows.
        main.pause().stop().destroy();
    }
}
