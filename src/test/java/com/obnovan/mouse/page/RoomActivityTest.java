/*
 * Robolectric tests of the live room screen and its helper screens, driven through
 * RoomTestSupport. enter opens a room as the signed-in account, Peer joins another seeded account
 * to the same room so its traffic can be read or sent, and start picks up the activity a click
 * launched. The tests check the room header and chat, the audio player shadow's speakers and
 * rendered bytes, which actions a tapped user's popup offers for the viewer's role, and mic
 * queueing and mic-mode settings. EngineWorld is read afterwards to confirm that the engine
 * applied each action, not only the screen.
 */
package com.obnovan.mouse.page;

import static com.obnovan.mouse.page.RoomTestSupport.click;
import static com.obnovan.mouse.page.RoomTestSupport.enter;
import static com.obnovan.mouse.page.RoomTestSupport.list;
import static com.obnovan.mouse.page.RoomTestSupport.popup;
import static com.obnovan.mouse.page.RoomTestSupport.rows;
import static com.obnovan.mouse.page.RoomTestSupport.start;
import static com.obnovan.mouse.page.RoomTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obnovan.host.AppHost;
import com.obnovan.host.engine.EngineWorld;
import com.obnovan.host.media.ShadowRtpMobilePlayer;
import com.obnovan.mouse.R;
import com.obnovan.mouse.capi.CommunityRoom;
import com.obnovan.mouse.common.ActivityStack;
import com.obnovan.mouse.page.RoomTestSupport.Peer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RoomActivityTest {

    @Before
    public void signIn() {
        RoomTestSupport.signIn();
    }

    @Test
    public void enteringShowsTheRoomAndLeavingFreesIt() {
        ActivityController<RoomActivity> c = enter(80005);
        RoomActivity room = c.get();
        assertEquals("麦霸集中营", text(room, R.id.common_control_title_text));
        // The header joins the room id and the online count, which is 3 here.
        assertEquals("ID:80005  在线 3", text(room, R.id.act_room_tv_id));
        // The mic labels read the two seeded speakers' names, then the empty-mic text for mic 3.
        assertEquals("麦霸小王 月亮湾 3麦 空", text(room, R.id.act_room_tv_mic1) + " "
                + text(room, R.id.act_room_tv_mic2) + " " + text(room, R.id.act_room_tv_mic3));
        assertTrue(rows(list(room, R.id.act_room_recycler_chat)).toString().contains("欢迎来到麦霸集中营，排麦请扣1"));
        assertTrue(ActivityStack.roomEnabled);
        // Once the activity is destroyed and pending work settles, the user must be gone from the
        // room's present map.
        c.pause().stop().destroy();
        AppHost.settle();
        assertFalse(EngineWorld.room(80005).present.containsKey(10001L));
    }

    @Test
    public void chatSendsReceivesAddressesAndFilters() {
        RoomActivity room = enter(80012).get();
        Peer jie = new Peer("13800000004", 80012);
        EditText input = (EditText) room.findViewById(R.id.et_comment_room);
        // Input of only spaces is refused with a toast, and the peer's last message is still the
        // room greeting.
        input.setText("  ");
        click(room, R.id.comment_iv_send);
        assertEquals("请输入聊天内容", ShadowToast.getTextOfLatestToast());
        assertTrue(jie.last(210).contains("欢迎来到小花鼠家族"));

        input.setText("大家好[微笑]");
        click(room, R.id.comment_iv_send);
        assertTrue(jie.last(210).contains("\"message\":\"大家好[微笑]\""));
        RecyclerView chat = list(room, R.id.act_room_recycler_chat);
        View mine = chat.getChildAt(chat.getChildCount() - 1);
        Spanned text = (Spanned) ((TextView) mine.findViewById(R.id.item_room_message_tv_content)).getText();
        // The bracketed emoticon code shows as exactly one ImageSpan in the newest chat row.
        assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);

        // @阿杰 through the picker: the message goes to him
        room.findViewById(R.id.act_room_tv_at).performClick();
        RecyclerView users = list(start(RoomUsersForAtActivity.class), R.id.act_room_users_recycler);
        // The picker lists the other members with role and id; the signed-in owner is not among
        // them.
        assertEquals("[星星 管理员 ID:10003 , 阿杰 成员 ID:10004 ]", rows(users).toString());
        users.getChildAt(1).performClick();
        // Picking a user puts the mention and a trailing space into the input, and the next send
        // carries his id as recver_id.
        assertEquals("@阿杰 ", input.getText().toString());
        input.append("晚上好");
        click(room, R.id.comment_iv_send);
        assertTrue(jie.last(210).contains("\"recver_id\":10004"));

        // the owner's filter words are starred out of what others say
        RoomTestSupport.manage(room, 5);
        AlertDialog words = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(words).getView()).setText("坏蛋");
        words.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        // The peer sends a message containing the filter word, and the owner's screen shows that
        // word replaced by two asterisks, one per character.
        CommunityRoom.getInstance().sendChat(jie.room, 0, 0, "你是坏蛋", 0, 0, 0, "");
        AppHost.settle();
        chat = list(room, R.id.act_room_recycler_chat);
        assertTrue(rows(chat).get(chat.getChildCount() - 1).contains("阿杰 你是**"));
    }

    @Test
    public void theSpeakersAreHeardButNotOneself() throws Exception {
        ActivityController<RoomActivity> c = enter(80005);
        ShadowRtpMobilePlayer player = ShadowRtpMobilePlayer.last();
        // The player points at the media server and hears the speaker on mic 1; an empty mic
        // reports speaker 0.
        assertEquals("media.service.example:9001", player.getServer(0));
        assertEquals(10006, player.getSpeaker(0));
        assertEquals(0, player.getSpeaker(2));
        assertTrue(player.isListening());
        final long[] written = {0};
        // The listener adds up the bytes written to any AudioTrack, and after 200 ms both the
        // player and the track must have received audio.
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> written[0] += audio.length);
        Thread.sleep(200);
        assertTrue(player.getRenderedBytes() > 0 && written[0] > 0);
        c.pause().stop().destroy();

        // nobody speaks: nothing is heard; on the mic oneself is sent, not heard
        RoomActivity empty = enter(80003).get();
        ShadowRtpMobilePlayer quiet = ShadowRtpMobilePlayer.last();
        // In an empty room, taking the mic makes the user speaker 0 and speaking mic 0, yet no
        // bytes are rendered.
        click(empty, R.id.act_room_tv_speak);
        assertEquals(10001, quiet.getSpeaker(0));
        assertEquals(0, quiet.getSpeakingMic());
        Thread.sleep(100);
        assertEquals(0, quiet.getRenderedBytes());
    }

    /**
     * Returns the visibility of a child view, to compare with View.GONE or View.VISIBLE.
     */
    private static int shown(View v, int id) {
        return v.findViewById(id).getVisibility();
    }

    @Test
    public void aTappedUserGetsOnlyTheActionsTheViewersRuleAllows() {
        // a visitor (rule 0): no management actions, and the engine refuses them anyway
        RoomActivity visitor = enter(80005).get();
        // Tapping mic 1 opens the user popup for the speaker there.
        visitor.findViewById(R.id.act_room_ll_mic1).performClick();
        View m = popup();
        assertEquals("麦霸小王", ((TextView) m.findViewById(R.id.pop_room_user_tv_name)).getText());
        assertEquals(View.GONE, shown(m, R.id.pop_room_user_ll_middle));
        assertEquals(View.GONE, shown(m, R.id.pop_room_user_tv_shutup));
        m.findViewById(R.id.pop_room_user_tv_mic3).performClick();
        assertEquals("权限不足", ShadowToast.getTextOfLatestToast());
        // mics[2] is mic 3 in zero-based order, and it stays empty after the refusal.
        assertEquals(0, EngineWorld.room(80005).mics[2]);

        // the owner (100) over a member (40): every action; he puts him on mic 1, then mutes him
        RoomActivity owner = enter(80012).get();
        // The peer is created only so the member is in the room and his tile sits at index 2 of
        // the head list.
        new Peer("13800000004", 80012);
        RecyclerView heads = list(owner, R.id.act_room_recycler_users);
        heads.getChildAt(2).performClick();
        assertEquals(View.VISIBLE, shown(popup(), R.id.pop_room_user_ll_middle));
        assertEquals(View.VISIBLE, shown(popup(), R.id.pop_room_user_ll_bottom));
        popup().findViewById(R.id.pop_room_user_tv_mic1).performClick();
        AppHost.settle();
        assertEquals("阿杰", text(owner, R.id.act_room_tv_mic1));
        owner.findViewById(R.id.act_room_ll_mic1).performClick();
        // Once he is on a mic, the bottom actions disappear from his popup; shutup followed by
        // sex_yes confirms the mute, which the engine records as kickType 1 in the black map.
        assertEquals(View.GONE, shown(popup(), R.id.pop_room_user_ll_bottom));
        popup().findViewById(R.id.pop_room_user_tv_shutup).performClick();
        popup().findViewById(R.id.sex_yes).performClick();
        assertEquals(1, EngineWorld.room(80012).black.get(10004L).kickType);
        // over a manager (50): he may mute but not appoint him
        heads.getChildAt(0).performClick();
        assertEquals("星星", ((TextView) popup().findViewById(R.id.pop_room_user_tv_name)).getText());
        assertEquals(View.GONE, shown(popup(), R.id.pop_room_user_ll_middle));
        assertEquals(View.VISIBLE, shown(popup(), R.id.pop_room_user_tv_shutup));
    }

    @Test
    public void micsQueueInOrderAndManagersPlaceUsersAndSetTheMode() {
        RoomActivity room = enter(80005).get();
        // Mics 1 and 2 are taken, so speaking puts the user on mic 3, and the button turns into
        // the leave-mic label.
        click(room, R.id.act_room_tv_speak);
        assertEquals("小花鼠", text(room, R.id.act_room_tv_mic3));
        assertEquals("下麦", text(room, R.id.act_room_tv_speak));
        Peer star = new Peer("13800000003", 80005);
        Peer jie = new Peer("13800000004", 80005);
        // The two peers apply in this order, so the queue lists the member first and the manager
        // second.
        CommunityRoom.getInstance().speakApply(jie.room, 0);
        CommunityRoom.getInstance().speakApply(star.room, 0);
        AppHost.settle();
        room.findViewById(R.id.act_room_tv_mic_order).performClick();
        RoomMicOrderActivity order = start(RoomMicOrderActivity.class);
        RecyclerView waiting = list(order, R.id.act_room_mic_order_recycler);
        // Double spaces are collapsed before the row texts are compared.
        assertEquals("[阿杰 ID:10004 , 星星 ID:10003 ]", rows(waiting).toString().replace("  ", " "));
        // The third on-mic row shows the user with 4 or 5 minutes and some seconds on the timer.
        assertTrue(rows(list(order, R.id.act_room_mic_order_recycler_onmic)).get(2).matches("小花鼠 [45]分\\d+秒 "));

        // leaving the mic: the first in the queue moves up
        click(room, R.id.act_room_tv_speak);
        // The queue head takes over mic 3, and the waiting list shrinks to one.
        assertEquals("阿杰", text(room, R.id.act_room_tv_mic3));
        assertEquals(1, list(order, R.id.act_room_mic_order_recycler).getChildCount());
        // the last one leaves the queue; his row still opens its actions
        CommunityRoom.getInstance().speakStop(star.room);
        AppHost.settle();
        list(order, R.id.act_room_mic_order_recycler).getChildAt(0).performClick();
        assertEquals(View.VISIBLE, list(order, R.id.act_room_mic_order_recycler).getChildAt(0).findViewById(R.id.pop_layout).getVisibility());

        // the owner of 80012 puts a user on mic 2 from the user list and sets the mic mode
        RoomActivity owner = enter(80012).get();
        new Peer("13800000005", 80012);
        owner.findViewById(R.id.act_room_tv_users).performClick();
        RoomUsersActivity users = start(RoomUsersActivity.class);
        // The first click opens the row's popup, and the second presses mic 2 inside it, so
        // mics[1] then holds user 10005.
        list(users, R.id.act_room_users_recycler).getChildAt(1).performClick();
        list(users, R.id.act_room_users_recycler).getChildAt(1).findViewById(R.id.pop_room_user_tv_mic2).performClick();
        AppHost.settle();
        assertEquals(10005, EngineWorld.room(80012).mics[1]);

        // Management entry 0 opens the mic mode screen.
        RoomTestSupport.manage(owner, 0);
        RoomMicManagerActivity mode = start(RoomMicManagerActivity.class);
        EditText seconds = (EditText) mode.findViewById(R.id.act_room_mic_manager_et_second);
        seconds.setText("299");
        click(mode, R.id.common_control_right_tv);
        // 299 is refused because the floor is 300 seconds; choosing the roll mode with 600 then
        // saves micMode 2 and micTime 600.
        assertEquals("发言时长不能小于300秒", ShadowToast.getTextOfLatestToast());
        mode.findViewById(R.id.act_room_mic_manager_rl_roll).performClick();
        seconds.setText("600");
        click(mode, R.id.common_control_right_tv);
        assertEquals(2, EngineWorld.room(80012).micMode);
        assertEquals(600, EngineWorld.room(80012).micTime);
    }
}
