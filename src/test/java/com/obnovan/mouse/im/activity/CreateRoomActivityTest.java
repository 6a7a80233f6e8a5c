/*
 * Tests creating a circle in CreateRoomActivity, with TopicTestSupport signing in and opening the
 * screen. The done item on the app bar must refuse while no photo is picked. With a photo it must
 * create the circle record, its IM topic and a first post carrying the cover photo, then finish
 * with RESULT_OK. The second test takes the photo through the camera path and makes topic creation
 * fail once by pointing IM at an unreachable server, then checks that done can be tapped again.
 */
package com.obnovan.mouse.im.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.GridView;

import com.obnovan.host.AppHost;
import com.obnovan.host.im.ImServer;
import com.obnovan.host.server.SocialRoutes;
import com.obnovan.mouse.R;
import com.obnovan.mouse.im.model.User;
import com.obnovan.mouse.im.photo.PhotoUtils;
import com.obnovan.mouse.im.view.AppBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class CreateRoomActivityTest {

    @Test
    public void aCircleNeedsANameADescriptionAndAPhotoThenGetsItsTopicAndFirstPost() throws Exception {
        User me = TopicTestSupport.signIn();
        final CreateRoomActivity screen = TopicTestSupport.open(CreateRoomActivity.class, null, null);
        AppBar bar = (AppBar) screen.findViewById(R.id.create_post_app_bar);
        ((EditText) screen.findViewById(R.id.wall_create_et)).setText("摄影圈");
        ((EditText) screen.findViewById(R.id.room_description_et)).setText("拍照交流");
        // A name and a description alone are not enough: the first tap only shows the create-error
        // toast.
        bar.getMenuItemView().performClick();
        assertEquals(screen.getString(R.string.wall_create_room_error), ShadowToast.getTextOfLatestToast());

        // Request code 1 returns the chosen picture as a file Uri in the result data.
        screen.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(TopicTestSupport.picture("cover.png"))));
        bar.getMenuItemView().performClick();
        AppHost.settleUntil(screen::isFinishing, TopicTestSupport.WAIT);
        // The screen must finish on its own and report RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        SocialRoutes.Circle circle = SocialRoutes.circleByName("摄影圈");
        assertNotNull(circle);
        assertEquals("拍照交流", circle.description);
        // The backend must hold the circle with the creator among its users, and its IM topic must
        // include the creator's client id.
        assertTrue(circle.userIds.contains(me.userId));
        assertTrue(ImServer.topic(circle.topicId).members.contains(me.clientId));
        SocialRoutes.Post first = SocialRoutes.posts(circle.id).get(0);
        // The first post reuses the circle's photo url as its first photo, and that url must not
        // be empty.
        assertEquals(circle.photoUrl, first.photoUrls.get(0));
        assertFalse(circle.photoUrl.isEmpty());
    }

    @Test
    public void aCameraPhotoIsTakenAndAFailedTopicCanBeTriedAgain() throws Exception {
        TopicTestSupport.signIn();
        final CreateRoomActivity screen = TopicTestSupport.open(CreateRoomActivity.class, null, null);
        final AppBar bar = (AppBar) screen.findViewById(R.id.create_post_app_bar);
        ((EditText) screen.findViewById(R.id.wall_create_et)).setText("旅行圈");
        ((EditText) screen.findViewById(R.id.room_description_et)).setText("一起出发");
        // The camera writes its photo to the temp file and returns no data.
        Files.copy(TopicTestSupport.picture("trip.png").toPath(), PhotoUtils.getTempPhotoFile(screen).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // Request code 0 with no data makes the screen read the photo from the temp file the
        // camera wrote.
        screen.onActivityResult(0, Activity.RESULT_OK, null);
        // The grid's first item is then raw bytes rather than a Uri.
        assertTrue(((GridView) screen.findViewById(R.id.wall_create_grid)).getAdapter().getItem(0) instanceof byte[]);

        // The IM server cannot be reached: the topic fails, and done can be tapped again.
        ApplicationInfo app = shadowOf(screen.getPackageManager()).getInternalMutablePackageInfo(screen.getPackageName()).applicationInfo;
        app.metaData = new Bundle();
        app.metaData.putString("com.dorrevex.im.SERVER", "127.0.0.1:9");
        bar.getMenuItemView().performClick();
        AppHost.settleUntil(() -> bar.getMenuItemView().isEnabled(), TopicTestSupport.WAIT);
        // Removing the meta-data restores the default server, so the second tap succeeds and the
        // circle gets a cover photo url.
        app.metaData = null;
        bar.getMenuItemView().performClick();
        AppHost.settleUntil(screen::isFinishing, TopicTestSupport.WAIT);
        assertFalse(SocialRoutes.circleByName("旅行圈").photoUrl.isEmpty());
    }
}
