/*
 * Robolectric test of the screen that lists the signed-in user's own posts. It adds eleven own
 * posts and one by another user to a circle and waits until loading reaches the end. It then likes
 * and deletes the newest post. Row lookups and waits go through TopicTestSupport, and SocialRoutes
 * is read to confirm the backend applied each action.
 */
package com.obnovan.mouse.page;

import static com.obnovan.mouse.im.activity.TopicTestSupport.inRow;
import static com.obnovan.mouse.im.activity.TopicTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.obnovan.host.AppHost;
import com.obnovan.host.server.SocialRoutes;
import com.obnovan.mouse.R;
import com.obnovan.mouse.im.activity.TopicTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MyTopicActivityTest {

    @Test
    public void myPostsPageToTheEndAndOneIsLikedAndDeleted() throws Exception {
        TopicTestSupport.signIn();
        String c2 = TopicTestSupport.circle("游戏圈");
        for (int i = 1; i <= 11; i++) {
            SocialRoutes.addPost(c2, 10001, "我的第" + i + "条");
        }
        SocialRoutes.addPost(c2, 10002, "别人的");
        final MyTopicActivity mine = TopicTestSupport.open(MyTopicActivity.class, null, null);
        // Exactly 11 rows together with the visible load-end view mean that paging ran to the end
        // and the other user's post was left out.
        AppHost.settleUntil(() -> rows(mine, R.id.act_mytopic_recycler) == 11
                && mine.findViewById(R.id.load_more_load_end_view).isShown(), TopicTestSupport.WAIT);
        // Row 0 holds the last post added, so the list is newest first.
        assertEquals("我的第11条", TopicTestSupport.text(mine, R.id.act_mytopic_recycler, 0, R.id.item_topic_details_tv_content));
        // A post without photos shows no image tile.
        assertNull(((RecyclerView) inRow(mine, R.id.act_mytopic_recycler, 0, R.id.item_topic_details_recyclerview)).getAdapter());

        // Holds the backend's post object; its likes are polled below, and its id is later used to
        // confirm the deletion.
        final SocialRoutes.Post newest = SocialRoutes.posts(c2).get(12);
        TextView praise = (TextView) inRow(mine, R.id.act_mytopic_recycler, 0, R.id.item_topic_details_tv_praise);
        praise.performClick();
        // The count shows 1 right after the click, before the backend records the like, which is
        // awaited next.
        assertEquals("1", praise.getText().toString());
        AppHost.settleUntil(() -> newest.likes.size() == 1, TopicTestSupport.WAIT);

        inRow(mine, R.id.act_mytopic_recycler, 0, R.id.item_topic_details_tv_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确定删除吗?", ((TextView) confirm.findViewById(R.id.dialog_g_alert_tv_message)).getText().toString());
        confirm.findViewById(R.id.dialog_g_alert_btn_positive).performClick();
        // After confirming, the row leaves the list and the backend no longer has the post, so the
        // next own post moves to the top.
        AppHost.settleUntil(() -> rows(mine, R.id.act_mytopic_recycler) == 10, TopicTestSupport.WAIT);
        assertNull(SocialRoutes.post(newest.id));
        assertEquals("我的第10条", TopicTestSupport.text(mine, R.id.act_mytopic_recycler, 0, R.id.item_topic_details_tv_content));
    }
}
