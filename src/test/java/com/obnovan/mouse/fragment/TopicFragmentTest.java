/*
 * Opens the topic tab of MainActivity against the fake backend. It checks that circles load into a
 * grid of 8 mixed tiles, that a tile opens TopicDetailActivity with its room id, and that a failed
 * query toasts and stops the pull-to-refresh spinner. Every wait uses TopicTestSupport.WAIT.
 */
package com.obnovan.mouse.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.obnovan.host.AppHost;
import com.obnovan.host.server.BackendServer;
import com.obnovan.mouse.R;
import com.obnovan.mouse.im.activity.TopicDetailActivity;
import com.obnovan.mouse.im.activity.TopicTestSupport;
import com.obnovan.mouse.im.model.Room;
import com.obnovan.mouse.page.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TopicFragmentTest {

    @Test
    public void theTopicTabShowsTheCirclesAndATileOpensItsDetail() throws Exception {
        TopicTestSupport.signIn();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.topic_mains).performClick();
        // Both conditions are needed. The recycler exists only after the tab click, and its rows
        // come later, once the circles arrive.
        AppHost.settleUntil(() -> main.findViewById(R.id.act_topic_recycler) != null
                && TopicTestSupport.rows(main, R.id.act_topic_recycler) == 8, TopicTestSupport.WAIT);
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.act_topic_recycler);
        @SuppressWarnings("unchecked")
        List<Room> rooms = ((BaseQuickAdapter) grid.getAdapter()).getData();
        // big tiles at i % 8 in {1, 2, 3, 6}
        int[] types = {2, 1, 1, 1, 2, 2, 1, 2};
        // For example, index 3 gives 3 % 8 = 3, which is in the set, so types[3] is 1; index 4 is
        // not, so types[4] is 2.
        for (int i = 0; i < 8; i++) {
            assertEquals(types[i], rooms.get(i).getItemType());
        }
        // Layout is forced so findViewHolderForAdapterPosition returns a holder rather than null.
        TopicTestSupport.layout(main);
        TextView name = (TextView) grid.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.item_topic_tv_name);
        assertEquals("萌宠圈", name.getText().toString());
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent detail = TopicTestSupport.nextStarted();
        assertEquals(TopicDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen gets the tile's roomId as the string extra room.
        assertEquals(rooms.get(2).roomId, detail.getStringExtra("room"));
    }

    @Test
    public void aFailedLoadStopsTheSpinnerAndSaysSo() throws Exception {
        TopicTestSupport.signIn();
        // A 500 with an empty body on the circles query takes the load down its error path.
        BackendServer.answer("/v2/circles/query.json", 500, "");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.topic_mains).performClick();
        AppHost.settleUntil(() -> "网络异常".equals(ShadowToast.getTextOfLatestToast()), TopicTestSupport.WAIT);
        // The fragment is reached through main.topicFragment, since the spinner has to stop on
        // failure as well as on success.
        assertFalse(((SwipeRefreshLayout) main.topicFragment.getView().findViewById(R.id.swipeLayout)).isRefreshing());
    }
}
