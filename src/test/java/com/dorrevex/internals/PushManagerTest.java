/*
 * Tests PushManager's device registration and device settings against a reset BackendServer and
 * its PushServer. The register helper wraps registerDeviceCallback with an Answer, rethrows any
 * error and returns the anId, so tests can build on it. The tests cover several cases.
 * Registration stores the token and the anId in settings, and registering again after a revoked
 * token gets a new token. A wrong key is refused. Mute and schedule calls show on the server
 * device, and scheduled mute can be kept locally. The other provider kinds fail with their errors,
 * and a failed registration without a callback leaves no stored anId.
 */
package com.dorrevex.internals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.dorrevex.Answer;
import com.dorrevex.push.AnPush;
import com.obnovan.host.AppHost;
import com.obnovan.host.push.PushServer;
import com.obnovan.host.server.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushManagerTest {
    static final String KEY = "mouse_social_key";
    private Application app;
    private PushManager push;

    @Before
    public void setUp() {
        BackendServer.start();
        BackendServer.reset();
        app = RuntimeEnvironment.getApplication();
        push = new PushManager(app);
    }

    private String register(String provider, boolean autoStart) throws Exception {
        Answer a = new Answer();
        push.registerDeviceCallback(KEY, "pixel", a, autoStart, provider, null);
        a.await();
        if (a.error != null) {
            throw a.error;
        }
        return (String) a.value;
    }

    @Test
    public void arrownockRegistrationGetsAnIdAndReloadsARevokedToken() throws Exception {
        String anId = register("android-arrownock", true);
        PushServer.Device device = PushServer.device(anId);
        assertEquals(push.getSetting("deviceToken"), device.token);
        assertEquals(anId, push.getSetting("ANID"));
        // With autoStart true, registration also starts a service with the "AN.START" action.
        assertEquals("AN.START", shadowOf(app).getNextStartedService().getAction());

        String oldToken = device.token;
        PushServer.revokeToken(oldToken);
        // With the token revoked, registering again returns the same anId but a fresh token, which
        // is saved locally too.
        assertEquals(anId, register("android-arrownock", false));
        assertNotEquals(oldToken, device.token);
        assertEquals(device.token, push.getSetting("deviceToken"));

        Answer wrongKey = new Answer();
        push.registerDeviceCallback("other_key", "pixel", wrongKey, false, "android-arrownock", null);
        wrongKey.await();
        // A key other than the registered one is refused with code 2116.
        assertEquals(2116, wrongKey.error.getErrorCode());
    }

    @Test
    public void muteScheduledMuteAndSettingsReachTheServer() throws Exception {
        String anId = register("android-arrownock", false);
        PushServer.Device device = PushServer.device(anId);
        Answer a = new Answer();
        // This call mutes the device on the server, and the muteDevice call that follows unmutes
        // it and answers true.
        push.muteSettings(KEY, anId, 0, a);
        a.await();
        assertTrue(device.mute);
        a = new Answer();
        push.muteDevice(KEY, anId, 1, a);
        assertEquals(true, a.await());
        assertFalse(device.mute);

        a = new Answer();
        // Times are minutes of the day: the 22:30 start is stored as 1350, but the 7:15 end is
        // stored as 420, the whole hour.
        push.scheduleSettings(KEY, anId, 22 * 60 + 30, 7 * 60 + 15, 0, a);
        a.await();
        assertEquals(22 * 60 + 30, device.scheduleStart);
        assertEquals(7 * 60, device.scheduleEnd);
        a = new Answer();
        push.scheduleMute(KEY, anId, 60, 120, 1, a);
        a.await();
        // This call clears the server schedule, leaving the start at -1.
        assertEquals(-1, device.scheduleStart);
        a = new Answer();
        push.scheduleSettingsWithFlag(KEY, anId, 23 * 60, 6 * 60, 0, true, a);
        a.await();
        // With the flag set, the 23:00 to 06:00 window applies locally: minute 60 (01:00) is
        // inside it and minute 720 is not, while the server schedule stays cleared.
        assertTrue(push.isLocallyMuted(60) && !push.isLocallyMuted(12 * 60));
        assertEquals(-1, device.scheduleStart);

        a = new Answer();
        push.disableSettings(KEY, anId, a);
        a.await();
        assertFalse(device.enabled);
        a = new Answer();
        push.subscribe(KEY, anId, a);
        // The answer value is false once the device has been disabled.
        assertEquals(false, a.await());
        a = new Answer();
        push.muteSettings(KEY, "no-such-device", 0, a);
        a.await();
        assertEquals(2116, a.error.getErrorCode());
    }

    @Test
    public void gcmAndMiPushGiveTheirErrors() throws Exception {
        Answer a = new Answer();
        push.registerDeviceCallback(KEY, "pixel", a, false, "android-gcm", null);
        a.await();
        // Without the package that provider needs, it fails with code 2003 and a fixed message;
        // after the package is installed and a sender id saved, it still fails with 2003, now with
        // a service-unavailable message.
        assertEquals(2003, a.error.getErrorCode());
        assertEquals("No valid Google Play Services APK found.", a.error.getMessage());

        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        push.saveSetting(AnPush.SENDER_ID, "1234567");
        a = new Answer();
        push.registerDeviceCallback(KEY, "pixel", a, false, "android-gcm", null);
        a.await();
        assertEquals(2003, a.error.getErrorCode());
        assertEquals("SERVICE_NOT_AVAILABLE", a.error.getMessage());

        push.saveSetting("com.dorrevex.push.MIPUSH_APPID", "2882303761517");
        push.saveSetting("com.dorrevex.push.MIPUSH_APPKEY", "5601751788");
        a = new Answer();
        push.registerDeviceCallback(KEY, "pixel", a, false, "android-mipush", null);
        a.await();
        assertEquals(2003, a.error.getErrorCode());
        assertTrue(a.error.getMessage().contains("70000001"));
        // Failed registrations leave the stored ANID as an empty string.
        assertEquals("", push.getSetting("ANID"));
    }

    @Test
    public void failedGcmRegistrationWithoutCallbackAsksForNoAnId() throws Exception {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        push.saveSetting(AnPush.SENDER_ID, "1234567");
        // A token of the old sender id: registering again for the new one fails.
        push.saveSetting("GCM_REG_ID", "token-of-7654321");
        push.saveSetting("GCM_SENDER_ID", "7654321");
        push.registerDeviceCallback(KEY, "pixel", null, false, "android-gcm", null);
        // The short sleep lets the registration thread start before the check for live
        // RegistrationTask frames begins.
        Thread.sleep(200);
        // With no callback there is nothing to await, so the test waits until no thread's stack
        // contains a RegistrationTask frame.
        AppHost.settleUntil(() -> Thread.getAllStackTraces().values().stream().noneMatch(st -> java.util.Arrays.stream(st)
                .anyMatch(e -> e.getClassName().equals(RegistrationTask.class.getName()))), 10000);
        assertEquals("", push.getSetting("ANID"));
    }
}
