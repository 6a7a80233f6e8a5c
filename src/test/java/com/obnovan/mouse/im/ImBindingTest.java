package com.obnovan.mouse.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obnovan.host.AppHost;
import com.obnovan.host.im.ImServer;
import com.obnovan.mouse.MouseApplication;
import com.obnovan.mouse.common.ImConnectionHelper;
import com.obnovan.mouse.im.controller.IMManager;
import com.obnovan.mouse.im.controller.IMUserManager;
import com.obnovan.mouse.im.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImBindingTest {

    @Test
    public void loginConnectsTheImClientAndLogoutDisconnectsIt() throws Exception {
        Context app = MouseApplication.getAppContext();
        User user = ImTestSupport.signIn();
        assertTrue(ImServer.isOnline(user.clientId));
        assertEquals(user.clientId, IMManager.getInstance(app).getCurrentClientId());
        assertTrue(ImConnectionHelper.getInstance(app).isConnected());
        // The profile comes from the social server.
        AppHost.settleUntil(() -> IMUserManager.getInstance(app).getCurrentUser().userPhotoUrl != null, 10000);

        IMUserManager.getInstance(app).logout();
        AppHost.settleUntil(() -> !ImServer.isOnline(user.clientId), 10000);
        assertNull(IMUserManager.getInstance(app).getCurrentUser());
        assertFalse(ImConnectionHelper.getInstance(app).isConnected());
    }
}
