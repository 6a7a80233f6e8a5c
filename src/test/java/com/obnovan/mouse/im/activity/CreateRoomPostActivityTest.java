/*
 * Drives the screen for writing a circle post from the circle's detail feed and back. The first
 * test follows a post with text and one picture: the add button's result intent builds the post
 * screen, the add cell, permission, source sheet and gallery lead to a picked picture, and sending
 * finishes the screen with RESULT_OK. Handing that result back to the detail screen must bring the
 * new post to the top of its feed. The second test covers refusals: empty content, a server that
 * rejects a non-member, and leaving only after a confirm dialog.
 */
package com.obnovan.mouse.im.activity;

import static com.obnovan.mouse.im.activity.TopicTestSupport.text;
import static com.obnovan.mouse.im.activity.TopicTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.obnovan.host.AppHost;
import com.obnovan.host.server.SocialRoutes;
import com.obnovan.mouse.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CreateRoomPostActivityTest {

    /**
     * Id of the circle every test posts to, looked up by name after a fresh sign-in.
     */
    private String c1;
    /**
     * Detail screen opened in setUp with at least 10 feed rows loaded; the first test starts the
     * post screen from it and feeds the result back to it.
     */
    private TopicDetailActivity detail;

    @Before
    public void setUp() throws Exception {
        // Resets the servers and signs in before the circle is looked up, so each test starts from
        // the same seeded posts.
        TopicTestSupport.signIn();
        c1 = TopicTestSupport.circle("唱歌圈");
        detail = TopicTestSupport.detail(c1, 10);
    }

    @Test
    public void aPostWithTextAndAPictureShowsInTheFeed() throws Exception {
        // The add button starts the post screen for a result; the captured intent is used both to
        // build that screen and later to answer the detail screen with receiveResult.
        detail.findViewById(R.id.wall_addBtn).performClick();
        Intent open = shadowOf(detail).getNextStartedActivityForResult().intent;
        final CreateRoomPostActivity post = Robolectric.buildActivity(CreateRoomPostActivity.class, open).setup().get();
        ((EditText) post.findViewById(R.id.wall_create_et)).setText("新歌分享");

        // the add cell → storage permission → photo source sheet → gallery
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without a layout pass the grid has no children and getChildAt(0) would be null.
        TopicTestSupport.layout(post);
        RecyclerView grid = (RecyclerView) post.findViewById(R.id.recyclerView);
        // Child 0 is the add cell; the permission was granted just before, so the tap goes on to
        // the photo-source sheet.
        grid.getChildAt(0).performClick();
        // The sheet is shown after queued work runs, so settle before asking for the latest
        // dialog.
        AppHost.settle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The second button of the two-item sheet picks from the gallery, which the next assert
        // proves by the started component.
        sheet.findViewById(R.id.btn_dialog_two_items_second).performClick();
        Intent pick = shadowOf(post).getNextStartedActivityForResult().intent;
        assertEquals(ImageGridActivity.class.getName(), pick.getComponent().getClassName());

        ImageItem item = new ImageItem();
        item.path = TopicTestSupport.picture("song.png").getPath();
        ArrayList<ImageItem> items = new ArrayList<>();
        items.add(item);
        // Answers the gallery intent with one picked item under the extra the picker reads; the
        // request code 1004 is passed as it stands.
        shadowOf(post).receiveResult(pick, 1004, new Intent().putExtra("extra_result_items", items));
        TopicTestSupport.layout(post);
        // One picked picture brings the grid from its starting count to 2 items.
        assertEquals(2, grid.getAdapter().getItemCount());

        post.findViewById(R.id.common_control_right_tv).performClick();
        // Sending is asynchronous; the screen finishes only after the server has taken the post.
        AppHost.settleUntil(post::isFinishing, TopicTestSupport.WAIT);
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
        // The seeded circle holds 12 posts at indexes 0 to 11, so index 12 is the one just
        // created.
        SocialRoutes.Post sent = SocialRoutes.posts(c1).get(12);
        assertEquals("新歌分享", sent.content);
        assertEquals(1, sent.photoUrls.size());

        // Delivering RESULT_OK to the detail screen makes it reload, and the wait passes only once
        // row 0 holds the new text.
        shadowOf(detail).receiveResult(open, Activity.RESULT_OK, null);
        AppHost.settleUntil(() -> rows(detail, R.id.act_topic_details_recycler) >= 10
                && "新歌分享".equals(text(detail, R.id.act_topic_details_recycler, 0, R.id.item_topic_details_tv_content)), TopicTestSupport.WAIT);
    }

    @Test
    public void anEmptyPostIsRefusedAndLeavingAsksFirst() throws Exception {
        // Opened directly with the circle id under "room", with no detail screen behind it.
        CreateRoomPostActivity post = TopicTestSupport.open(CreateRoomPostActivity.class, "room", c1);
        post.findViewById(R.id.common_control_right_tv).performClick();
        // With nothing typed and no picture, sending is refused locally with a toast and no
        // request.
        assertEquals("请输入您的内容或者选择一张照片", ShadowToast.getTextOfLatestToast());

        // the server refuses the post (no longer a member): the progress goes, sending works again
        SocialRoutes.circleByName("唱歌圈").userIds.clear();
        ((EditText) post.findViewById(R.id.wall_create_et)).setText("新歌分享");
        // Clearing the member list makes the server refuse this post.
        post.findViewById(R.id.common_control_right_tv).performClick();
        AppHost.settleUntil(() -> "创建失败，请重试".equals(ShadowToast.getTextOfLatestToast()), TopicTestSupport.WAIT);
        // After the failure the progress dialog must be gone and the send button enabled again, so
        // a retry is possible.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(post.findViewById(R.id.common_control_right_tv).isEnabled());

        // Back does not close at once; it shows a confirm dialog, and the screen finishes only
        // when its positive button is clicked.
        post.onBackPressed();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确定退出此次编辑吗?", ((TextView) confirm.findViewById(R.id.dialog_g_alert_tv_message)).getText().toString());
        assertFalse(post.isFinishing());
        confirm.findViewById(R.id.dialog_g_alert_btn_positive).performClick();
        assertTrue(post.isFinishing());
    }
}
