/*
 * Tests the Friend tab and its side screens against the in-process IM server: the three pager
 * pages of chats, friends and other users, the unread badges on the tabs, friend requests, and
 * bulletins. FriendHost puts FriendMainFragment into a bare BaseActivity so the tab can be built
 * without the app's main screen. Views are found by their shown text through find, which forces a
 * layout first so that list rows exist and isShown reflects the pages as drawn. Each test signs in
 * fresh through ImTestSupport and then waits on server-side changes with AppHost.settleUntil.
 */
package com.obnovan.mouse.im;

import static com.obnovan.mouse.im.ImTestSupport.client;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obnovan.host.AppHost;
import com.obnovan.host.im.ImServer;
import com.obnovan.mouse.R;
import com.obnovan.mouse.base.BaseActivity;
import com.obnovan.mouse.fragment.FriendMainFragment;
import com.obnovan.mouse.im.activity.BulletinListActivity;
import com.obnovan.mouse.im.activity.FriendRequestActivity;
import com.obnovan.mouse.im.controller.BulletinManager;
import com.obnovan.mouse.im.controller.IMUserManager;
import com.obnovan.mouse.im.view.BadgeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ImFriendTabTest {

    /** A plain screen holding the Friend tab. */
    public static class FriendHost extends BaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            initView(savedInstanceState);
        }

        @Override
        public void initView(Bundle bundle) {
            // commitNow adds the fragment synchronously, so its pager and pages exist when setup()
            // returns.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, FriendMainFragment.newInstance()).commitNow();
        }
    }

    /** The shown view under root whose text is text, after a layout pass; null when none. */
    static View find(View root, String text) {
        // A fixed exact 1080x4000 measure and layout give the list rows a size; a ListView creates
        // its child rows only during layout.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            // findViewsWithText matches substrings regardless of case, so the exact equality check
            // stops a longer text that merely contains text, and isShown skips hidden pages; every
            // match is assumed to be a TextView.
            if (v.isShown() && ((TextView) v).getText().toString().equals(text)) {
                return v;
            }
        }
        return null;
    }

    private static View page(FriendHost host, int index) {
        // Takes the fragment for a pager index straight from the adapter, so any page can be
        // inspected even when it is not the current one.
        ViewPager pager = (ViewPager) host.findViewById(R.id.friend_main_pager);
        return ((com.obnovan.mouse.im.adapter.TabPagerAdapter) pager.getAdapter()).getItem(index).getView();
    }

    /** Each tab's title and shown badge count, as "消息|好友2|找朋友". */
    private static String tabText(FriendHost host) {
        // The strip is the first child of the tabs view, and each tab is a group with its title at
        // index 0 and its badge at index 1; a hidden badge adds nothing, so shown badges of 1 and
        // 2 on the first two tabs and a hidden third give "消息1|好友2|找朋友".
        ViewGroup strip = (ViewGroup) ((ViewGroup) host.findViewById(R.id.friend_main_tabs)).getChildAt(0);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < strip.getChildCount(); i++) {
            ViewGroup tab = (ViewGroup) strip.getChildAt(i);
            TextView badge = (TextView) tab.getChildAt(1);
            sb.append(i > 0 ? "|" : "").append(((TextView) tab.getChildAt(0)).getText())
                    .append(badge.getVisibility() == View.VISIBLE ? badge.getText() : "");
        }
        return sb.toString();
    }

    @Test
    public void friendTabListsFriendsAddsOneFromTheUserListAndCountsBulletins() throws Exception {
        ImTestSupport.signIn();
        ImTestSupport.befriend(10003);
        FriendHost host = Robolectric.buildActivity(FriendHost.class).setup().get();
        View chats = page(host, 0);
        View friends = page(host, 1);
        View users = page(host, 2);
        // Both pages load asynchronously: the friend made by befriend must be on the friends page
        // and a non-friend on the users page.
        AppHost.settleUntil(() -> find(friends, "星星") != null && find(users, "大橘猫") != null, 10000);
        ImTestSupport.say(10003, "嗨");
        AppHost.settleUntil(() -> find(chats, "嗨") != null, 10000);
        // 消息 counts the unread message, 好友 the welcome bulletin.
        AppHost.settleUntil(() -> tabText(host).equals("消息1|好友1|找朋友"), 10000);

        // The add-friend button sits in the same row as the user's name, so it is searched for
        // under the name's parent.
        View row = (View) find(users, "大橘猫").getParent();
        ((TextView) find((View) row, "加好友")).performClick();
        AppHost.settleUntil(() -> ImServer.requestsTo(client(10002)).size() == 1, 10000);

        // The other side approves on the server, and the app must learn of it without any action
        // here.
        ImServer.approve(client(10002), ImServer.requestsTo(client(10002)).get(0).get("id").getAsString());
        AppHost.settleUntil(() -> find(friends, "大橘猫") != null, 10000);
        // The approval also came as a system message.
        AppHost.settleUntil(() -> ((BadgeView) friends.findViewById(R.id.friend_list_bulletin_badge)).getText().equals("2"), 10000);
        // After the approval the 好友 badge goes from 1 to 2 while 消息 stays at 1.
        AppHost.settleUntil(() -> tabText(host).equals("消息1|好友2|找朋友"), 10000);
    }

    @Test
    public void friendRequestsAreAcceptedRejectedAndClearedAll() throws Exception {
        ImTestSupport.signIn();
        String me = client(10001);
        // Three incoming requests exist before the screen opens, so the list must start with three
        // rows.
        for (long other : new long[]{10002, 10004, 10005}) {
            ImServer.requestFriend(client(other), me);
        }
        FriendRequestActivity activity = Robolectric.buildActivity(FriendRequestActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.friend_request_listView);
        AppHost.settleUntil(() -> list.getAdapter().getCount() == 3, 10000);

        View row = (View) find(list, "大橘猫").getParent();
        row.findViewById(R.id.friend_request_accept).performClick();
        // Accepting must record the friendship on the server and then remove the row.
        AppHost.settleUntil(() -> Boolean.TRUE.equals(ImServer.friends(me).get(client(10002))), 10000);
        AppHost.settleUntil(() -> list.getAdapter().getCount() == 2, 10000);

        ((View) find(list, "阿杰").getParent()).findViewById(R.id.friend_request_reject).performClick();
        // Rejecting deletes the request on the server, leaving one, and the rejected user gains no
        // friendship with 10001.
        AppHost.settleUntil(() -> ImServer.requestsTo(me).size() == 1 && list.getAdapter().getCount() == 1, 10000);
        assertFalse(ImServer.friends(client(10004)).containsKey(me));

        // A request arriving while the screen is open shows up.
        ImServer.requestFriend(client(10006), me);
        AppHost.settleUntil(() -> list.getAdapter().getCount() == 2, 10000);

        // The title bar's right button clears all requests, but only after the dialog's positive
        // button confirms.
        activity.findViewById(R.id.common_control_right_tv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_g_alert_btn_positive).performClick();
        AppHost.settleUntil(() -> ImServer.requestsTo(me).isEmpty() && list.getAdapter().getCount() == 0, 10000);
        // Clearing all removes pending requests only; the friendship accepted earlier stays.
        assertTrue(Boolean.TRUE.equals(ImServer.friends(me).get(client(10002))));
    }

    @Test
    public void bulletinsListNewestFirstAndTurnReadWhenTapped() throws Exception {
        ImTestSupport.signIn();
        // Adds a second bulletin on top of the welcome bulletin that sign-in brings, hence the
        // wait for two.
        ImServer.bulletin(client(10001), "系统维护", "今晚23点维护");
        BulletinManager bulletins = new BulletinManager(com.obnovan.mouse.MouseApplication.getAppContext());
        AppHost.settleUntil(() -> bulletins.getBulletins().size() == 2, 10000);

        BulletinListActivity activity = Robolectric.buildActivity(BulletinListActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.bulletinView);
        assertEquals(View.GONE, activity.findViewById(R.id.noBulletinLabel).getVisibility());
        // Newest first: row 0 is the bulletin just added.
        assertEquals("系统维护", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.bulletin_title)).getText());
        assertEquals(2, bulletins.getUnreadCount());
        // Tapping a row marks that bulletin read, taking unread from 2 to 1.
        list.performItemClick(null, 0, 0);
        assertEquals(1, bulletins.getUnreadCount());

        // After IM logout a new list screen has no bulletins and shows its empty-state text.
        IMUserManager.getInstance(activity).logout();
        BulletinListActivity empty = Robolectric.buildActivity(BulletinListActivity.class).setup().get();
        assertNotNull(find(empty.getWindow().getDecorView(), "暂无系统消息"));
    }
}
