/*
 * Robolectric tests for the family screen, which sorts the signed-in user's rooms into created,
 * interested, guest and subjection grids. Each test signs in through MeTestSupport, builds the
 * activity and waits with settleUntil until the grids match the seeded or stubbed backend data. It
 * then reads tiles through helpers that lay the window out first. The first test covers a
 * populated account, opening a room from a tile, and removing a favourite only after confirming in
 * a dialog. The second stubs empty lists, so the screen offers a create entry that opens a web
 * page.
 */
package com.obnovan.mouse.page;

import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obnovan.host.AppHost;
import com.obnovan.host.engine.EngineWorld;
import com.obnovan.host.server.BackendServer;
import com.obnovan.mouse.R;
import com.obnovan.mouse.webview.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyFamilyActivityTest {

    /**
     * The activity under test; each test assigns it before the helpers run.
     */
    private MyFamilyActivity family;

    private RecyclerView grid(int id) {
        return (RecyclerView) family.findViewById(id);
    }

    /**
     * The window is laid out on every call so the view holder at the position exists; a viewId of
     * 0 returns the whole tile instead of a child view.
     */
    private View tile(int gridId, int position, int viewId) {
        MeTestSupport.layout(family);
        View tile = grid(gridId).findViewHolderForAdapterPosition(position).itemView;
        return viewId == 0 ? tile : tile.findViewById(viewId);
    }

    private String text(int id) {
        return ((TextView) family.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheFourKindsAndATileEntersItsRoom() throws Exception {
        MeTestSupport.signIn();
        family = Robolectric.buildActivity(MyFamilyActivity.class).setup().get();
        // Waits up to 10000 ms for every list to load: the interested grid holds 2 tiles, the
        // create grid 1, the guest grid is hidden and the subjection count reads 1.
        AppHost.settleUntil(() -> grid(R.id.act_myfamily_rcl_interested).getAdapter().getItemCount() == 2
                && grid(R.id.act_myfamily_rcl_create).getAdapter().getItemCount() == 1
                && grid(R.id.act_myfamily_rcl_guest).getVisibility() == View.GONE
                && "1".equals(text(R.id.act_myfamily_tv_number_subjection)), 10000);
        assertEquals("小花鼠家族", ((TextView) tile(R.id.act_myfamily_rcl_create, 0, R.id.item_myfamily_tv_name)).getText().toString());
        assertEquals("橘猫家族", ((TextView) tile(R.id.act_myfamily_rcl_subjection, 0, R.id.item_myfamily_tv_name)).getText().toString());
        assertEquals("2", text(R.id.act_myfamily_tv_number_interested));
        // While the account owns a room, the create icon stays hidden.
        assertEquals(View.GONE, family.findViewById(R.id.act_myfamily_iv_create).getVisibility());

        tile(R.id.act_myfamily_rcl_create, 0, 0).performClick();
        Intent room = MeTestSupport.nextStarted();
        assertEquals(RoomActivity.class.getName(), room.getComponent().getClassName());
        // The created room in the seed data is 80012, and it is passed in the roomId extra.
        assertEquals(80012, room.getIntExtra("roomId", 0));

        // Remove only after confirming: no delete icon outside edit mode; cancel keeps the tie.
        assertEquals(View.GONE, tile(R.id.act_myfamily_rcl_interested, 0, R.id.item_myfamily_iv_delete).getVisibility());
        // The title bar's right text toggles edit mode, and its label changes while editing.
        family.findViewById(R.id.common_control_right_tv).performClick();
        assertEquals("完成", text(R.id.common_control_right_tv));
        tile(R.id.act_myfamily_rcl_interested, 0, 0).performClick();
        // In edit mode a tap on a tile starts no activity.
        assertEquals(null, MeTestSupport.nextStarted());
        tile(R.id.act_myfamily_rcl_interested, 0, R.id.item_myfamily_iv_delete).performClick();
        MeTestSupport.clickInDialog(R.id.dialog_g_alert_btn_negative);
        // The pause gives any background removal time to reach the engine before the favourite is
        // checked, so a cancel that still removed the room would be caught.
        Thread.sleep(300);
        AppHost.settle();
        assertTrue(EngineWorld.room(80005).favorites.contains(10001L));
        assertEquals(2, grid(R.id.act_myfamily_rcl_interested).getAdapter().getItemCount());

        tile(R.id.act_myfamily_rcl_interested, 0, R.id.item_myfamily_iv_delete).performClick();
        MeTestSupport.clickInDialog(R.id.dialog_g_alert_btn_positive);
        // The count drops as soon as the user confirms; the engine-side removal is awaited
        // separately below.
        assertEquals("1", text(R.id.act_myfamily_tv_number_interested));
        AppHost.settleUntil(() -> !EngineWorld.room(80005).favorites.contains(10001L), 10000);
        // The other favourite, room 80013, stays, so only the tapped tile's room was removed.
        assertTrue(EngineWorld.room(80013).favorites.contains(10001L));
    }

    @Test
    public void noOwnedRoomOffersTheCreatePage() throws Exception {
        // A null password registers a new phone, so the account owns no seeded rooms; its id is
        // needed for the create-page URL.
        long id = MeTestSupport.signIn("13900000009", null);
        // lists that leave out an empty data
        for (String kind : new String[]{"favorite", "guest", "member"}) {
            // Each list endpoint answers with a success result and no data field at all, and the
            // screen has to show that as empty lists.
            BackendServer.answer("/user/" + kind + "/list", 200, "{\"result\":1}");
        }
        family = Robolectric.buildActivity(MyFamilyActivity.class).setup().get();
        AppHost.settleUntil(() -> family.findViewById(R.id.act_myfamily_iv_create).getVisibility() == View.VISIBLE
                && grid(R.id.act_myfamily_rcl_interested).getVisibility() == View.GONE
                && grid(R.id.act_myfamily_rcl_guest).getVisibility() == View.GONE
                && grid(R.id.act_myfamily_rcl_subjection).getVisibility() == View.GONE, 10000);
        // isShown is false whenever the create grid or one of its parents is not visible.
        assertFalse(grid(R.id.act_myfamily_rcl_create).isShown());

        family.findViewById(R.id.act_myfamily_iv_create).performClick();
        Intent web = MeTestSupport.nextStarted();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The URL must carry the new account's id followed by a token, whose value is not checked.
        assertTrue(web.getStringExtra("mUrl").startsWith("https://app.family-app.example/room/create?user_id=" + id + "&token="));
        assertEquals("创建家族", web.getStringExtra("mTitle"));
    }
}
