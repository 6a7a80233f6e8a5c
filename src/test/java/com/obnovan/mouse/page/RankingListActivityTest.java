/*
 * Robolectric test of the ranking screen, whose pages are a daily and a weekly ranking fragment,
 * each showing its page in a WebView. The loaded helper finds the attached fragment of a given
 * class, checks that its WebView never allows mixed content, and returns the URL it last loaded.
 * The test then clicks the past-rank link on each tab and reads the intent that was started. It
 * expects the previous period's page together with its title and colour.
 */
package com.obnovan.mouse.page;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obnovan.host.AppHost;
import com.obnovan.mouse.R;
import com.obnovan.mouse.fragment.RankingFragment;
import com.obnovan.mouse.fragment.RankingListFragment;
import com.obnovan.mouse.fragment.WorldHost;
import com.obnovan.utils.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RankingListActivityTest {

    /**
     * Returns null when no fragment of the given class is attached.
     */
    private static String loaded(RankingListActivity ranking, Class<?> page) {
        for (Fragment f : ranking.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f)) {
                WebView web = (WebView) f.getView().findViewById(R.id.webview_ranking_list);
                // The https page may load no http resource.
                assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
                return shadowOf(web).getLastLoadedUrl();
            }
        }
        return null;
    }

    @Test
    public void dayAndWeekTabsLoadTheirPagesAndPastRankOpensThePreviousOne() {
        RankingListActivity ranking = Robolectric.buildActivity(RankingListActivity.class).setup().get();
        AppHost.settle();
        assertEquals("https://app.host.example/rank/userDaily?type=0", loaded(ranking, RankingFragment.class));
        assertEquals("https://app.host.example/rank/userWeekly?type=0", loaded(ranking, RankingListFragment.class));

        ranking.findViewById(R.id.act_ranking_list_tv_past_rank).performClick();
        Intent past = WorldHost.nextStarted();
        // The expected date comes from DateUtils.getDateAfterDays(-1), so the check follows the
        // current date; the daily tab uses one day back.
        assertEquals("https://app.sample-host.example/rank/userDaily?type=0&date=" + DateUtils.getDateAfterDays(-1), past.getStringExtra("mUrl"));
        assertEquals("日榜-上期榜单", past.getStringExtra("mTitle"));
        assertEquals(R.color.color_blue_rank, past.getIntExtra("colorId", 0));

        ((ViewPager) ranking.findViewById(R.id.vp_ranking_list)).setCurrentItem(1);
        // After the pager switches to item 1 (the weekly tab), the same link targets the page from
        // seven days back.
        AppHost.settle();
        ranking.findViewById(R.id.act_ranking_list_tv_past_rank).performClick();
        past = WorldHost.nextStarted();
        assertEquals("https://app.sample-host.example/rank/userWeekly?type=0&date=" + DateUtils.getDateAfterDays(-7), past.getStringExtra("mUrl"));
        assertEquals("周榜-上期榜单", past.getStringExtra("mTitle"));
    }
}
