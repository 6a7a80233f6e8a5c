/*
 * Drives PermissionRequester.requestCameraPermission three times on one activity: denied, granted
 * through the system request, and already granted. Each time, the started-for-result queue of the
 * activity's shadow shows what happened. answer() plays the PermissionActivity that the request
 * starts and feeds it the chosen result.
 */
package com.obnovan.utils.permission;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.obnovan.mouse.R;

import com.yanzhenjie.permission.PermissionActivity;

import com.obnovan.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequesterTest {

    private static final String[] CAMERA = {Manifest.permission.CAMERA};

    @Test
    public void cameraRequestAsksSystemThenTakesPhotoOnlyWhenGranted() {
        Application app = RuntimeEnvironment.getApplication();
        // FileProvider can hold the storage roots of an earlier test. Clearing them lets the photo
        // uri be built for this test's folders.
        AppHost.forgetFileRoots();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        // Denied with "never ask again": the settings dialog, no photo.
        shadowOf(app).denyPermissions(CAMERA);
        PermissionRequester.requestCameraPermission(activity, activity);
        // The request starts PermissionActivity for result. Denying there, with the shadow
        // permission also denied, is expected to finish it and show the settings dialog instead of
        // the camera.
        PermissionActivity asking = answer(shadow.getNextStartedActivityForResult().intent, PackageManager.PERMISSION_DENIED);
        assertTrue(asking.isFinishing());
        assertNull(shadow.getNextStartedActivityForResult());
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_g_alert_tv_message);
        assertTrue(message.isShown() && message.getText().toString().contains("相机"));

        // Granted through the system request: the camera opens on the photo uri.
        PermissionRequester.requestCameraPermission(activity, activity);
        // The shadow grant comes before the answer, so the system state and the reported result
        // agree.
        shadowOf(app).grantPermissions(CAMERA);
        answer(shadow.getNextStartedActivityForResult().intent, PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult photo = shadow.getNextStartedActivityForResult();
        // The camera is started with request code 161 and writes to PermissionRequester.photoUri.
        assertEquals(161, photo.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.intent.getAction());
        assertEquals(PermissionRequester.photoUri, photo.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        // Already granted: the camera opens with no system request first.
        PermissionRequester.requestCameraPermission(activity, activity);
        assertEquals(161, shadow.getNextStartedActivityForResult().requestCode);
    }

    /**
     * Builds the PermissionActivity from the captured intent and checks that it asks for the
     * camera. It then drops the system screen from its own queue and delivers the result under
     * request code 1.
     */
    private static PermissionActivity answer(Intent request, int result) {
        PermissionActivity asking = Robolectric.buildActivity(PermissionActivity.class, request).setup().get();
        assertEquals(CAMERA[0], shadowOf(asking).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(asking).getNextStartedActivityForResult(); // the system's permission screen
        asking.onRequestPermissionsResult(1, CAMERA, new int[]{result});
        return asking;
    }
}
