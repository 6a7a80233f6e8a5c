package com.obnovan.mouse.page;

import static com.obnovan.mouse.page.RoomTestSupport.enter;
import static com.obnovan.mouse.page.RoomTestSupport.rows;
import static com.obnovan.mouse.page.RoomTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obnovan.host.AppHost;
import com.obnovan.host.engine.EngineWorld;
import com.obnovan.mouse.MouseApplication;
import com.obnovan.host.media.ShadowRtpMobilePlayer;
import com.obnovan.mouse.R;
import com.obnovan.mouse.capi.CommunityRoom;
import com.obnovan.mouse.page.RoomTestSupport.Peer;
import com.obnovan.mouse.common.ActivityStack;
import com.obnovan.utils.SharedPrefsUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;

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
        assertEquals("ID:80005  在线 3", text(room, R.id.act_room_tv_id));
        assertEquals("麦霸小王", text(room, R.id.act_room_tv_mic1));
        assertEquals("月亮湾", text(room, R.id.act_room_tv_mic2));
        assertEquals("3麦 空", text(room, R.id.act_room_tv_mic3));
        assertTrue(rows((RecyclerView) room.findViewById(R.id.act_room_recycler_chat)).toString()
                .contains("欢迎来到麦霸集中营，排麦请扣1"));
        assertEquals(3, ((RecyclerView) room.findViewById(R.id.act_room_recycler_users)).getChildCount());
        assertTrue(ActivityStack.roomEnabled);
        long handle = (Long) SharedPrefsUtil.getPreference(MouseApplication.getAppContext(), "room_handle", 0L);
        assertTrue(handle != 0);
        assertTrue(EngineWorld.room(80005).present.containsKey(10001L));

        c.pause().stop().destroy();
        AppHost.settle();
        assertFalse(EngineWorld.room(80005).present.containsKey(10001L));
    }

    @Test
    public void chatSendsReceivesAddressesAndFilters() {
        RoomActivity room = enter(80012).get();
        Peer jie = new Peer("13800000004", 80012);
        RecyclerView chat = (RecyclerView) room.findViewById(R.id.act_room_recycler_chat);
        EditText input = (EditText) room.findViewById(R.id.et_comment_room);

        input.setText("  ");
        room.findViewById(R.id.comment_iv_send).performClick();
        assertEquals("请输入聊天内容", ShadowToast.getTextOfLatestToast());
        assertTrue(jie.last(210).contains("欢迎来到小花鼠家族"));

        input.setText("大家好[微笑]");
        room.findViewById(R.id.comment_iv_send).performClick();
        AppHost.settle();
        assertTrue(jie.last(210).contains("\"message\":\"大家好[微笑]\""));
        RoomTestSupport.layout(room);
        View mine = chat.getChildAt(chat.getChildCount() - 1);
        Spanned text = (Spanned) ((TextView) mine.findViewById(R.id.item_room_message_tv_content)).getText();
        assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);
        assertEquals("", input.getText().toString());

        // @阿杰 through the picker: the message goes to him
        room.findViewById(R.id.act_room_tv_at).performClick();
        Intent pick = RoomTestSupport.nextStarted();
        RoomUsersForAtActivity picker = Robolectric.buildActivity(RoomUsersForAtActivity.class, pick).setup().get();
        RoomTestSupport.layout(picker);
        RecyclerView users = (RecyclerView) picker.findViewById(R.id.act_room_users_recycler);
        assertEquals("[星星 管理员 ID:10003 , 阿杰 成员 ID:10004 ]", rows(users).toString());
        users.getChildAt(1).performClick();
        assertEquals("@阿杰 ", input.getText().toString());
        input.append("晚上好");
        room.findViewById(R.id.comment_iv_send).performClick();
        AppHost.settle();
        assertTrue(jie.last(210).contains("\"recver_id\":10004"));

        // the owner's filter words are starred out of what others say
        room.findViewById(R.id.common_control_right_tv).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        AlertDialog words = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(words).getView()).setText("坏蛋");
        words.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        CommunityRoom.getInstance().sendChat(jie.room, 0, 0, "你是坏蛋", 0, 0, 0, "");
        AppHost.settle();
        RoomTestSupport.layout(room);
        assertTrue(rows(chat).get(chat.getChildCount() - 1).contains("阿杰 你是**"));
    }

    @Test
    public void theSpeakersAreHeardButNotOneself() throws Exception {
        ActivityController<RoomActivity> c = enter(80005);
        ShadowRtpMobilePlayer player = ShadowRtpMobilePlayer.last();
        assertEquals("media.service.example:9001", player.getServer(0));
        assertEquals(10006, player.getSpeaker(0));
        assertEquals(0, player.getSpeaker(2));
        assertTrue(player.isListening());
        final long[] written = {0};
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> written[0] += audio.length);
        Thread.sleep(200);
        assertTrue(player.getRenderedBytes() > 0 && written[0] > 0);
        c.pause().stop().destroy();

        // in a room where nobody speaks nothing is heard; on the mic oneself is sent, not heard
        RoomActivity empty = enter(80003).get();
        ShadowRtpMobilePlayer quiet = ShadowRtpMobilePlayer.last();
        empty.findViewById(R.id.act_room_tv_speak).performClick();
        AppHost.settle();
        assertEquals(10001, quiet.getSpeaker(0));
        assertEquals(0, quiet.getSpeakingMic());
        Thread.sleep(100);
        assertEquals(0, quiet.getRenderedBytes());
    }

    private static View menu() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static int shown(View v, int id) {
        return v.findViewById(id).getVisibility();
    }

    @Test
    public void aTappedUserGetsOnlyTheActionsTheViewersRuleAllows() {
        // a plain visitor (rule 0): no management actions, and the engine refuses them anyway
        RoomActivity visitor = enter(80005).get();
        visitor.findViewById(R.id.act_room_ll_mic1).performClick();
        View m = menu();
        assertEquals("麦霸小王", ((TextView) m.findViewById(R.id.pop_room_user_tv_name)).getText());
        assertEquals(View.GONE, shown(m, R.id.pop_room_user_ll_middle));
        assertEquals(View.GONE, shown(m, R.id.pop_room_user_tv_shutup));
        m.findViewById(R.id.pop_room_user_tv_mic3).performClick();
        assertEquals("权限不足", ShadowToast.getTextOfLatestToast());
        assertEquals(0, EngineWorld.room(80005).mics[2]);

        // the owner (100) over a member (40): every action; he puts him on mic 1 and mutes him
        RoomActivity owner = enter(80012).get();
        Peer jie = new Peer("13800000004", 80012);
        RoomTestSupport.layout(owner);
        RecyclerView heads = (RecyclerView) owner.findViewById(R.id.act_room_recycler_users);
        heads.getChildAt(2).performClick();
        m = menu();
        assertEquals(View.VISIBLE, shown(m, R.id.pop_room_user_ll_middle));
        assertEquals(View.VISIBLE, shown(m, R.id.pop_room_user_ll_bottom));
        m.findViewById(R.id.pop_room_user_tv_mic1).performClick();
        AppHost.settle();
        assertEquals(10004, EngineWorld.room(80012).mics[0]);
        assertEquals("阿杰", text(owner, R.id.act_room_tv_mic1));
        owner.findViewById(R.id.act_room_ll_mic1).performClick();
        m = menu();
        assertEquals(View.GONE, shown(m, R.id.pop_room_user_ll_bottom));
        m.findViewById(R.id.pop_room_user_tv_shutup).performClick();
        menu().findViewById(R.id.sex_yes).performClick();
        assertEquals(1, EngineWorld.room(80012).black.get(10004L).kickType);
        // over a manager (50): he may mute him but not appoint him again
        heads.getChildAt(0).performClick();
        m = menu();
        assertEquals("星星", ((TextView) m.findViewById(R.id.pop_room_user_tv_name)).getText());
        assertEquals(View.GONE, shown(m, R.id.pop_room_user_ll_middle));
        assertEquals(View.VISIBLE, shown(m, R.id.pop_room_user_tv_shutup));
    }

    @Test
    public void micsQueueInOrderAndManagersPlaceUsersAndSetTheMode() {
        RoomActivity room = enter(80005).get();
        room.findViewById(R.id.act_room_tv_speak).performClick();
        AppHost.settle();
        assertEquals("小花鼠", text(room, R.id.act_room_tv_mic3));
        assertEquals("下麦", text(room, R.id.act_room_tv_speak));
        Peer star = new Peer("13800000003", 80005);
        Peer jie = new Peer("13800000004", 80005);
        CommunityRoom.getInstance().speakApply(jie.room, 0);
        CommunityRoom.getInstance().speakApply(star.room, 0);
        AppHost.settle();

        room.findViewById(R.id.act_room_tv_mic_order).performClick();
        RoomMicOrderActivity order = Robolectric.buildActivity(RoomMicOrderActivity.class, RoomTestSupport.nextStarted()).setup().get();
        AppHost.settle();
        RoomTestSupport.layout(order);
        RecyclerView waiting = (RecyclerView) order.findViewById(R.id.act_room_mic_order_recycler);
        assertEquals("[阿杰 ID:10004 , 星星 ID:10003 ]", rows(waiting).toString().replace("  ", " "));
        assertTrue(rows((RecyclerView) order.findViewById(R.id.act_room_mic_order_recycler_onmic)).get(2).matches("小花鼠 [45]分\\d+秒 "));

        // leaving the mic: the first in the queue moves up
        room.findViewById(R.id.act_room_tv_speak).performClick();
        AppHost.settle();
        assertEquals("阿杰", text(room, R.id.act_room_tv_mic3));
        RoomTestSupport.layout(order);
        assertEquals(1, waiting.getChildCount());

        // the owner of 80012 puts a user on a mic from the user list and sets the mic mode
        RoomActivity owner = enter(80012).get();
        new Peer("13800000005", 80012);
        owner.findViewById(R.id.act_room_tv_users).performClick();
        RoomUsersActivity users = Robolectric.buildActivity(RoomUsersActivity.class, RoomTestSupport.nextStarted()).setup().get();
        RoomTestSupport.layout(users);
        RecyclerView list = (RecyclerView) users.findViewById(R.id.act_room_users_recycler);
        list.getChildAt(1).performClick();
        RoomTestSupport.layout(users);
        list.getChildAt(1).findViewById(R.id.pop_room_user_tv_mic2).performClick();
        AppHost.settle();
        assertEquals(10005, EngineWorld.room(80012).mics[1]);

        owner.findViewById(R.id.common_control_right_tv).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        RoomMicManagerActivity mode = Robolectric.buildActivity(RoomMicManagerActivity.class, RoomTestSupport.nextStarted()).setup().get();
        ((EditText) mode.findViewById(R.id.act_room_mic_manager_et_second)).setText("299");
        mode.findViewById(R.id.common_control_right_tv).performClick();
        assertEquals("发言时长不能小于300秒", ShadowToast.getTextOfLatestToast());
        mode.findViewById(R.id.act_room_mic_manager_rl_roll).performClick();
        ((EditText) mode.findViewById(R.id.act_room_mic_manager_et_second)).setText("600");
        mode.findViewById(R.id.common_control_right_tv).performClick();
        AppHost.settle();
        assertEquals(2, EngineWorld.room(80012).micMode);
        assertEquals(600, EngineWorld.room(80012).micTime);
    }
}
