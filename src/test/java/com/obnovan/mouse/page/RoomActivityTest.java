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
        CommunityRoom.getInstance().sendChat(jie.room, 0, 0, "你是坏蛋", 0, 0, 0, "");
        AppHost.settle();
        RoomTestSupport.layout(room);
        System.out.println("ROWS " + rows(chat) + " FW=" + EngineWorld.room(80012).filterWord);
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
}
