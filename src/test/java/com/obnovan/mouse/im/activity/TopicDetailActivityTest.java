/*
 * Checks the circle detail screen: a first visit joins the user to the circle and to its IM topic,
 * and a member's visit makes no join. The feed loads 10 posts and pages to the end of 12. A like
 * is counted once, both on screen and on the server, and a second one is refused. Tapping a photo
 * opens the big-image viewer at that index, and tapping the avatar opens the author's homepage.
 * Every test signs in afresh in setUp, and TopicTestSupport opens the screens and waits for their
 * rows.
 */
package com.obnovan.mouse.im.activity;

import static com.obnovan.mouse.im.activity.TopicTestSupport.inRow;
import static com.obnovan.mouse.im.activity.TopicTestSupport.WAIT;
import static com.obnovan.mouse.im.activity.TopicTestSupport.rows;
import static com.obnovan.mouse.im.activity.TopicTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.obnovan.host.AppHost;
import com.obnovan.host.im.ImServer;
import com.obnovan.host.server.SocialRoutes;
import com.obnovan.mouse.R;
import com.obnovan.mouse.im.controller.PostController;
import com.obnovan.mouse.im.model.Post;
import com.obnovan.mouse.im.model.User;
import com.obnovan.mouse.page.ViewBigImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TopicDetailActivityTest {

    /**
     * The user signed in by setUp; its ids are checked against the circle's members and the IM
     * topic's members.
     */
    private User me;

    @Before
    public void setUp() throws Exception {
        me = TopicTestSupport.signIn();
    }

    @Test
    public void joinsTheCircleThenPagesItsFeedToTheEnd() throws Exception {
        final String c1 = TopicTestSupport.circle("唱歌圈");
        // Shows the user is not yet a member, so the membership seen later is made by opening the
        // screen.
        assertFalse(SocialRoutes.circleByName("唱歌圈").userIds.contains(me.userId));
        final TopicDetailActivity detail = TopicTestSupport.detail(c1, 10);
        assertEquals("唱歌圈", ((TextView) detail.findViewById(R.id.act_topic_details_tv_name)).getText().toString());
        // joined on the IM topic and on the circle
        assertTrue(SocialRoutes.circleByName("唱歌圈").userIds.contains(me.userId));
        // The IM topic is looked up by the circle's topicId, and its members hold the user's
        // client id, not the user id.
        assertTrue(ImServer.topic(SocialRoutes.circleByName("唱歌圈").topicId).members.contains(me.clientId));
        // Row 0 is the newest post, the 12th, since the feed is newest first.
        assertEquals("唱歌圈的第12条动态", text(detail, R.id.act_topic_details_recycler, 0, R.id.item_topic_details_tv_content));

        // 12 posts: a page of 10, the footer asks for 2 more, then it shows the end
        AppHost.settleUntil(() -> rows(detail, R.id.act_topic_details_recycler) == 12
                && detail.findViewById(R.id.load_more_load_end_view).isShown(), WAIT);
        // The last row, index 11, is the oldest post.
        assertEquals("唱歌圈的第1条动态", text(detail, R.id.act_topic_details_recycler, 11, R.id.item_topic_details_tv_content));
    }

    @Test
    public void aMemberIsNotJoinedAgain() throws Exception {
        // a member of a circle whose IM topic would refuse a join: the feed loads without one
        SocialRoutes.Circle c2 = SocialRoutes.circleByName("游戏圈");
        // The user is made a member on the server before the screen opens, and its topic id points
        // to a topic that does not exist.
        c2.userIds.add(me.userId);
        c2.topicId = "gone";
        // Rooms are reloaded so the screen reads the changed circle from PostController's cache.
        TopicTestSupport.loadRooms();
        // At least 2 posts must load.
        TopicTestSupport.detail(c2.id, 2);
        // No topic named "gone" was ever made, so no join was attempted.
        assertNull(ImServer.topic("gone"));
        // No error toast means the feed loaded without a failure shown.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLikeCountsOnceAndImagesAndAuthorOpenTheirScreens() throws Exception {
        final String c1 = TopicTestSupport.circle("唱歌圈");
        final TopicDetailActivity detail = TopicTestSupport.detail(c1, 10);
        // row 0 is post 12 (3 photos, by 大橘猫)
        TextView praise = (TextView) inRow(detail, R.id.act_topic_details_recycler, 0, R.id.item_topic_details_tv_praise);
        praise.performClick();
        // The count changes and the button is disabled at once, before the server answers.
        assertEquals("1", praise.getText().toString());
        assertFalse(praise.isEnabled());
        final SocialRoutes.Post post = SocialRoutes.posts(c1).get(11);
        // The server records the like asynchronously.
        AppHost.settleUntil(() -> post.likes.size() == 1, WAIT);
        // a second like of the same user is refused by the server
        final String[] refused = {null};
        // The Post model bound to row 0, so a direct like goes through the same object the screen
        // shows.
        Post shown = (Post) ((BaseQuickAdapter) ((RecyclerView) detail.findViewById(R.id.act_topic_details_recycler))
                .getAdapter()).getData().get(0);
        new PostController(detail).likePost(me, shown, new PostController.LikeCallback() {
            @Override
            public void onSuccess(Post p) {
                refused[0] = "";
            }

            @Override
            public void onFailure(String error) {
                refused[0] = error;
            }
        });
        AppHost.settleUntil(() -> refused[0] != null, WAIT);
        // The server refuses a second like by the same user with this message.
        assertEquals("already liked", refused[0]);
        assertEquals(1, post.likes.size());
        // After the refusal neither the server's likes nor the shown model's count goes past 1.
        assertEquals(1, shown.likeCount);

        RecyclerView images = (RecyclerView) inRow(detail, R.id.act_topic_details_recycler, 0, R.id.item_topic_details_recyclerview);
        // The inner photo grid needs its own layout pass before its holders exist.
        TopicTestSupport.layout(detail);
        assertEquals(3, images.getAdapter().getItemCount());
        // Position 1 is the second of the three photos.
        images.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent big = TopicTestSupport.nextStarted();
        // The viewer gets the 0-based index under "code" and shows it 1-based over the total: 1
        // becomes "2/3".
        assertEquals(1, big.getIntExtra("code", -1));
        ViewBigImageActivity viewer = Robolectric.buildActivity(ViewBigImageActivity.class, big).setup().get();
        assertEquals("2/3", ((TextView) viewer.findViewById(R.id.act_view_big_image_tv_index)).getText().toString());

        inRow(detail, R.id.act_topic_details_recycler, 0, R.id.item_topic_details_iv_head).performClick();
        Intent home = TopicTestSupport.nextStarted();
        // The avatar opens the author's homepage with the author's id 10002 under "ext_user_id".
        assertEquals(10002, home.getIntExtra("ext_user_id", 0));
        final PersonalHomepageActivity page = Robolectric.buildActivity(PersonalHomepageActivity.class, home).setup().get();
        // The author's homepage list holds 6 rows once loaded.
        AppHost.settleUntil(() -> rows(page, R.id.act_homepage_recycler) == 6, WAIT);
        assertEquals("大橘猫", ((TextView) page.findViewById(R.id.act_homepage_tv_name)).getText().toString());
    }
}
