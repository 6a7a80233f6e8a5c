/*
 * Opens WXEntryActivity with the command type and extInfo extras and checks two commands. Type 4
 * shows extInfo as a toast and finishes, and type 3 starts an activity in this app's package. Type
 * 4 with a null extInfo shows no toast.
 */
package com.obnovan.mouse.wxapi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    private WXEntryActivity open(int command, String extInfo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
                .putExtra("_wxapi_command_type", command).putExtra("_wxappextendobject_extInfo", extInfo);
        return Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheAppMessageOrOpensTheAppAndCloses() {
        WXEntryActivity show = open(4, "来自微信的邀请");
        assertEquals("来自微信的邀请", ShadowToast.getTextOfLatestToast());
        assertTrue(show.isFinishing());

        WXEntryActivity get = open(3, "");
        Intent launch = shadowOf(get).getNextStartedActivity();
        // The started intent may name the package directly or through its component, so either is
        // accepted.
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), launch.getPackage() != null ? launch.getPackage() : launch.getComponent().getPackageName());

        // Clears the earlier toast so the null check only sees what this last open shows.
        ShadowToast.reset();
        open(4, null);
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
