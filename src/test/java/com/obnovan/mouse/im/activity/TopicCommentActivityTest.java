/*
 * Checks the comment screen of a circle post against the fake social server. It opens from the
 * comment count of the first feed row, sends a comment, then a reply chosen by tapping that
 * comment. Each send must reach the server and raise the count shown in the feed. A second screen
 * then reloads both comments. Last, it holds the server's lock so one send stays in flight and
 * proves that a second tap meanwhile adds no comment.
 */
package com.obnovan.mouse.im.activity;

import static com.obnovan.mouse.im.activity.TopicTestSupport.inRow;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.obnovan.host.AppHost;
import com.obnovan.host.server.SocialRoutes;
import com.obnovan.mouse.R;
import com.obnovan.mouse.im.model.User;
import com.zhy.http.okhttp.OkHttpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TopicCommentActivityTest {

    @Test
    public void commentsAndRepliesAreSentAndTheFeedCountGoesUp() throws Exception {
        // The signed-in user is kept to check the author of each comment and reply.
        User me = TopicTestSupport.signIn();
        String c1 = TopicTestSupport.circle("唱歌圈");
        final TopicDetailActivity detail = TopicTestSupport.detail(c1, 10);
        // Index 11 of the 12 seeded posts is the newest, shown in row 0 of the feed.
        final SocialRoutes.Post post = SocialRoutes.posts(c1).get(11);
        inRow(detail, R.id.act_topic_details_recycler, 0, R.id.item_topic_details_tv_comment).performClick();
        Intent open = TopicTestSupport.nextStarted();
        // The screen gets the post id under the "post" extra, which must match the post in row 0.
        assertEquals(post.id, open.getStringExtra("post"));
        final TopicCommentActivity screen = Robolectric.buildActivity(TopicCommentActivity.class, open).setup().get();
        // the screen's own load of the comments is in before one is sent
        AppHost.settleUntil(() -> OkHttpUtils.getInstance().getOkHttpClient().dispatcher().runningCallsCount() == 0, TopicTestSupport.WAIT);
        final ListView list = (ListView) screen.findViewById(R.id.comment_listview);
        EditText input = (EditText) screen.findViewById(R.id.comment_btn_et);

        // empty text is not sent
        screen.findViewById(R.id.comment_btn_send).performClick();
        // Settle so any request a blank send might start would have landed before counting.
        AppHost.settle();
        assertEquals(0, SocialRoutes.comments(post.id).size());

        input.setText("唱得真好");
        screen.findViewById(R.id.comment_btn_send).performClick();
        AppHost.settleUntil(() -> list.getAdapter().getCount() == 1, TopicTestSupport.WAIT);
        assertEquals("唱得真好", SocialRoutes.comments(post.id).get(0).content);
        assertEquals(me.userId, SocialRoutes.comments(post.id).get(0).userId);
        // The detail screen's row 0 comment count goes to 1 without a reload.
        assertEquals("1", TopicTestSupport.text(detail, R.id.act_topic_details_recycler, 0, R.id.item_topic_details_tv_comment));

        // a tap on a comment makes the next one a reply to its author
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The hint names the comment's author; the first comment came from the signed-in user, so
        // the reply is to that user.
        assertEquals("回复  小花鼠", input.getHint().toString());
        input.setText("谢谢");
        screen.findViewById(R.id.comment_btn_send).performClick();
        AppHost.settleUntil(() -> list.getAdapter().getCount() == 2, TopicTestSupport.WAIT);
        // The reply is stored with replyUserId set to the tapped comment's author, here the user
        // themself.
        assertEquals(me.userId, SocialRoutes.comments(post.id).get(1).replyUserId);
        // The server's count covers both the comment and the reply: 1 + 1 = 2.
        assertEquals(2, SocialRoutes.post(post.id).commentCount);

        // a later visit loads both from the server
        final TopicCommentActivity again = Robolectric.buildActivity(TopicCommentActivity.class, open).setup().get();
        AppHost.settleUntil(() -> ((ListView) again.findViewById(R.id.comment_listview)).getAdapter().getCount() == 2, TopicTestSupport.WAIT);

        // a second tap before the server answers (it waits while the test holds its lock) sends nothing more
        final View send = screen.findViewById(R.id.comment_btn_send);
        input.setText("再来一首");
        // While the test holds this lock the server waits, so the first click's request stays in
        // flight while the second tap arrives.
        synchronized (SocialRoutes.class) {
            send.performClick();
            // A real touch down and up goes through the view's touch handling, which can post the
            // click for later rather than run it now.
            tap(send);
            // Runs any click the touch posted while the first request is still blocked.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Waits for the third comment and for send to be enabled again, which shows the first
        // request has finished.
        AppHost.settleUntil(() -> list.getAdapter().getCount() >= 3 && send.isEnabled(), TopicTestSupport.WAIT);
        // Gives a duplicate request time to arrive, so the count below would catch it.
        Thread.sleep(300);
        assertEquals(3, SocialRoutes.comments(post.id).size());
    }

    /**
     * Builds touch events at (1, 1) with the same down and event time and meta state 0, then sends
     * them straight to the view.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }
}
