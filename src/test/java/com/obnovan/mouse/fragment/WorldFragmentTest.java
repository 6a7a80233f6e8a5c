/*
 * Checks the World tab hosted by WorldHost against the fake backend. Hall categories become rows
 * plus a final grid, and each tile starts RoomActivity with its own room id. The banner loads
 * three pages from the server and opens WebViewActivity. Header shortcuts start their screens, and
 * the family shortcut differs between an owner and a user without a family. setUp resets engine,
 * session and server before each test, so rooms and accounts start from the fixture data.
 */
package com.obnovan.mouse.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnovan.host.AppHost;
import com.obnovan.host.engine.EngineWorld;
import com.obnovan.mouse.R;
import com.obnovan.mouse.capi.CommunityUser;
import com.obnovan.mouse.MouseApplication;
import com.obnovan.mouse.page.MoneyTreeActivity;
import com.obnovan.mouse.page.RankingListActivity;
import com.obnovan.mouse.page.RoomActivity;
import com.obnovan.mouse.page.RoomSearchActivity;
import com.obnovan.mouse.webview.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorldFragmentTest {

    @Before
    public void setUp() {
        WorldHost.reset();
    }

    @Test
    public void hallCategoriesAreRowsLastIsTheGridAndATileEntersItsRoom() throws Exception {
        WorldHost host = WorldHost.open("13800000001", "123456");
        // Categories 1-4 are rows with their rooms, the last (家族) titles the bottom grid.
        for (String row : new String[]{"热门", "交友", "唱歌", "游戏", "麦霸集中营", "甜蜜树洞", "K歌之王", "谁是卧底"}) {
            // The name is the failure message, so a missing or hidden row is named in the report.
            assertNotNull(row, WorldHost.find(host, row));
        }
        assertEquals("家族", ((TextView) host.findViewById(R.id.head_word_tv_name_bottom)).getText().toString());
        for (String tile : new String[]{"小花鼠家族", "橘猫家族", "星辰家族", "青春家族", "音乐家族", "快乐家族"}) {
            assertNotNull(tile, WorldHost.find(host, tile));
        }

        // clickRow climbs to the RecyclerView child, so the row's own click listener fires and not
        // the text view's.
        WorldHost.clickRow(WorldHost.find(host, "快乐家族"));
        Intent room = WorldHost.nextStarted();
        assertEquals(RoomActivity.class.getName(), room.getComponent().getClassName());
        // The roomId extra is read with a default of 0, so a missing extra fails the check.
        assertEquals(80017, room.getIntExtra("roomId", 0));
        WorldHost.clickRow(WorldHost.find(host, "谁是卧底"));
        assertEquals(80010, WorldHost.nextStarted().getIntExtra("roomId", 0));
        // A tile of the first row opens its own room, not one of the row drawn last.
        WorldHost.clickRow(WorldHost.find(host, "麦霸集中营"));
        assertEquals(80005, WorldHost.nextStarted().getIntExtra("roomId", 0));
    }

    @Test
    public void bannerComesFromTheServerAndOpensItsLink() throws Exception {
        final WorldHost host = WorldHost.open("13800000001", "123456");
        final ViewPager pager = (ViewPager) ((ViewGroup) host.findViewById(R.id.banner)).getChildAt(0);
        // Waits for three pages. The find call after it is there only for its layout pass, which
        // gives the pager a child page to click.
        AppHost.settleUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3, 5000);
        WorldHost.find(host, "热门");
        pager.getChildAt(0).performClick();
        Intent web = WorldHost.nextStarted();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://app.service.example/event/1", web.getStringExtra("mUrl"));
        assertEquals("banner", web.getStringExtra("mTitle"));
    }

    @Test
    public void shortcutsOpenSearchRankingMoneyTreeAndTheOwnersFamily() throws Exception {
        WorldHost host = WorldHost.open("13800000001", "123456");
        // Each pair is a view id and the screen it must start; RoomActivity alone gets the extra
        // checks below.
        Object[][] shortcuts = {
                {R.id.frag_word_tv_search, RoomSearchActivity.class},
                {R.id.head_word_rl_leaderboards, RankingListActivity.class},
                {R.id.head_word_rl_moneytree, MoneyTreeActivity.class},
                {R.id.head_word_rl_creat_family, RoomActivity.class},
        };
        for (Object[] shortcut : shortcuts) {
            host.findViewById((Integer) shortcut[0]).performClick();
            Intent next = WorldHost.nextStarted();
            assertEquals(((Class<?>) shortcut[1]).getName(), next.getComponent().getClassName());
            if (shortcut[1] == RoomActivity.class) {
                // 小花鼠 owns room 80012.
                assertNotNull(WorldHost.find(host, "我的家族"));
                // The family shortcut takes the room id from the signed-in user's own family.
                assertEquals(80012, next.getIntExtra("roomId", 0));
            }
        }
    }

    @Test
    public void aUserWithoutAFamilyGetsTheCreatePage() throws Exception {
        // Requesting a code lets the engine record one, and lastCode reads it back as the password
        // for the new phone.
        CommunityUser.getInstance().verifyCode(MouseApplication.userHandle, "13900000009");
        WorldHost host = WorldHost.open("13900000009", EngineWorld.lastCode("13900000009"));
        long id = EngineWorld.accountByPhone("13900000009").id;
        assertNull(WorldHost.find(host, "我的家族"));
        host.findViewById(R.id.head_word_rl_creat_family).performClick();
        Intent web = WorldHost.nextStarted();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("创建家族", web.getStringExtra("mTitle"));
        // With no family, the shortcut opens a create page. Its url carries the new account's id
        // and a token.
        assertTrue(web.getStringExtra("mUrl").startsWith("https://app.example/room/create?user_id=" + id + "&token="));
    }

}
