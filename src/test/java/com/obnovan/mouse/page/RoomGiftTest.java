/*
 * Tests sending gifts from the room screen as 10001, including combos, merged chat rows and a
 * refused send, and the super track of big gifts and bugles. Each test checks the dialog, the chat
 * rows, the diamond balances in EngineWorld and the toasts. The gift dialog is opened through 阿杰's
 * action sheet, so his Peer must have joined first. idle advances main-thread time, because the
 * combo buttons and gift animations run on delayed work.
 */
package com.obnovan.mouse.page;

import static com.obnovan.mouse.page.RoomTestSupport.enter;
import static com.obnovan.mouse.page.RoomTestSupport.idle;
import static com.obnovan.mouse.page.RoomTestSupport.list;
import static com.obnovan.mouse.page.RoomTestSupport.popup;
import static com.obnovan.mouse.page.RoomTestSupport.start;
import static com.obnovan.mouse.page.RoomTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.obnovan.host.AppHost;
import com.obnovan.host.engine.EngineWorld;
import com.obnovan.mouse.R;
import com.obnovan.mouse.capi.CommunityRoom;
import com.obnovan.mouse.page.RoomTestSupport.Peer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RoomGiftTest {

    /**
     * The room screen entered before each test; chat and the user list are read from it.
     */
    private RoomActivity room;

    @Before
    public void enterWithJie() {
        RoomTestSupport.signIn();
        room = enter(80012).get();
    }

    /** The chat rows. */
    private List<String> chat() {
        // list re-lays the screen out first, so the rows include messages that arrived since the
        // last read.
        return rows(list(room, R.id.act_room_recycler_chat));
    }

    /** Opens the gift dialog on 阿杰 from his action sheet. */
    private View giftDialogForJie() {
        // Child 2 of the user list is expected to be 阿杰, which holds only when his Peer is in the
        // room.
        list(room, R.id.act_room_recycler_users).getChildAt(2).performClick();
        popup().findViewById(R.id.pop_room_user_tv_gift).performClick();
        idle(100);
        // The dialog's decor view is laid out by hand, as layout does for screens, so its gift
        // recycler binds items.
        View content = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        content.requestLayout();
        RoomTestSupport.layout(content);
        return content;
    }

    @Test
    public void aComboOfGiftsIsSentShownAsOneRowAndRefusedWithoutMoney() {
        new Peer("13800000004", 80012);
        View dialog = giftDialogForJie();
        assertEquals("阿杰", ((TextView) dialog.findViewById(R.id.li_dialog_gift_tv_receiver_name)).getText());
        assertEquals("1000", ((TextView) dialog.findViewById(R.id.tv_diamond)).getText());
        // At the start the balance is 1000 and the gift page holds 8 gifts.
        assertEquals(8, ((RecyclerView) dialog.findViewById(R.id.rv_gift_page)).getAdapter().getItemCount());

        // The combo button appears only after 2000 ms of idle. After the send and one combo tap
        // the balance is 999 and the chat ends with a x1 row.
        dialog.findViewById(R.id.tv_gift_send).performClick();
        idle(2000);
        View combo = dialog.findViewById(R.id.btn_gift_clicks).findViewById(R.id.tv_clicks);
        combo.performClick();
        AppHost.settle();
        assertEquals(999, EngineWorld.account(10001).diamond);
        List<String> rows = chat();
        assertTrue(rows.get(rows.size() - 1).startsWith("小花鼠 送给 阿杰 玫瑰 x1"));
        assertEquals("小花鼠", ((TextView) room.findViewById(R.id.gift_show2).findViewById(R.id.user_name)).getText());
        assertEquals("999", ((TextView) dialog.findViewById(R.id.tv_diamond)).getText());

        // the same combo merges into the row on screen
        combo.performClick();
        AppHost.settle();
        assertEquals(rows.size(), chat().size());
        assertTrue(chat().get(rows.size() - 1).startsWith("小花鼠 送给 阿杰 玫瑰 x2"));

        // 998 − 998 = 0, so the next combo tap is refused with a toast and the balance stays 0.
        EngineWorld.addDiamond(10001, -998);
        AppHost.settle();
        combo.performClick();
        AppHost.settle();
        assertEquals("钻石不足，请先充值", ShadowToast.getTextOfLatestToast());
        assertEquals(0, EngineWorld.account(10001).diamond);
    }

    @Test
    public void pickingAnotherGiftHidesOnlyTheCombo() {
        new Peer("13800000004", 80012);
        View dialog = giftDialogForJie();
        View send = dialog.findViewById(R.id.tv_gift_send);
        RecyclerView page = (RecyclerView) dialog.findViewById(R.id.rv_gift_page);
        send.performClick();
        idle(2000);
        // Picking gift 1 after the combo has shown keeps the dialog open but hides the combo
        // button.
        page.getChildAt(1).performClick();
        idle(2000);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_gift_clicks).getVisibility());

        // 跑车's combo, left before it has flown out
        page.getChildAt(4).performClick();
        // Gift 4 is sent and gift 2 picked after only 100 ms. The send button must return, and the
        // super combo must not show.
        send.performClick();
        idle(100);
        page.getChildAt(2).performClick();
        idle(2000);
        assertEquals(View.VISIBLE, send.getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_super_gift_clicks).getVisibility());
    }

    @Test
    public void bigGiftsAndBuglesRunOnTheSuperTrack() {
        // 阿杰 gets 1000 diamonds and, through his own room handle, sends type 2 with "5:1" to
        // 10001. The test expects this on the super track with him as the sender.
        Peer jie = new Peer("13800000004", 80012);
        EngineWorld.addDiamond(10004, 1000);
        CommunityRoom.getInstance().sendChat(jie.room, 10001, 2, "5:1", 0, 0, 0, "");
        AppHost.settle();
        View track = room.findViewById(R.id.act_room_super_track);
        assertEquals(View.VISIBLE, track.getVisibility());
        assertEquals("阿杰", ((TextView) track.findViewById(R.id.item_room_supertrack_gift_name_sender)).getText());

        // The track text opens the super track screen, whose first row must be that gift.
        room.findViewById(R.id.act_room_tv_super_track).performClick();
        RoomSuperTrackActivity screen = start(RoomSuperTrackActivity.class);
        assertTrue(rows(list(screen, R.id.act_room_users_recycler)).get(0).startsWith("阿杰 送给 小花鼠"));

        // An empty bugle is refused by toast without any settle.
        screen.findViewById(R.id.comment_iv_send).performClick();
        assertEquals("喇叭内容不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.et_comment_room)).setText("今晚八点开唱");
        // A bugle from 10001 takes the balance from 1000 to 950 and appears as the newer of two
        // entries, on top.
        screen.findViewById(R.id.comment_iv_send).performClick();
        AppHost.settle();
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        assertEquals(950, EngineWorld.account(10001).diamond);
        List<String> entries = rows(list(screen, R.id.act_room_users_recycler));
        assertEquals(2, entries.size());
        assertTrue(entries.get(0).contains("今晚八点开唱"));

        // a rumor bugle costs 100 and hides the sender
        ((CheckBox) screen.findViewById(R.id.act_super_track_cb_rumor)).setChecked(true);
        ((EditText) screen.findViewById(R.id.et_comment_room)).setText("听说有人要来");
        // With rumor checked, a bugle costs 100, so 950 becomes 850.
        screen.findViewById(R.id.comment_iv_send).performClick();
        AppHost.settle();
        assertEquals(850, EngineWorld.account(10001).diamond);
    }
}
