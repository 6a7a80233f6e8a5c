/*
 * Drives the family-room management screens end to end as the signed-in owner of room 80012. Each
 * test checks both what a screen shows and what the EngineWorld room model holds after each
 * action. Every test starts from the room entered before it and reaches a management screen
 * through manage, which picks a 管理 menu entry and then builds the activity that pick asked for.
 * Each action that reaches the engine is followed by AppHost.settle, so the asserts read the model
 * and the screens only after the pending work has run.
 */
package com.obnovan.mouse.page;

import static com.obnovan.mouse.page.RoomTestSupport.enter;
import static com.obnovan.mouse.page.RoomTestSupport.list;
import static com.obnovan.mouse.page.RoomTestSupport.start;
import static com.obnovan.mouse.page.RoomTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.obnovan.host.AppHost;
import com.obnovan.host.engine.EngineWorld;
import com.obnovan.host.server.BackendServer;
import com.obnovan.mouse.MouseApplication;
import com.obnovan.mouse.R;
import com.obnovan.mouse.capi.CommunityRoom;
import com.obnovan.mouse.page.RoomTestSupport.Peer;
import com.obnovan.utils.CommonUtils;
import com.obnovan.utils.SharedPrefsUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RoomAdminTest {

    /**
     * The room screen entered before each test; manage opens its menu, and the name test reads its
     * title.
     */
    private RoomActivity room;

    @Before
    public void enterAsOwner() {
        // Signing in first gives enter a fresh engine with 10001 signed in, so every test starts
        // from the same room state.
        RoomTestSupport.signIn();
        room = enter(80012).get();
    }

    /**
     * Uses a 0-based index into the 管理 menu, and the index must match the screen class. For
     * example, 1 is members, 2 guests, 3 the black list, 4 the welcome and 6 the settings, as the
     * tests use them.
     */
    private <T extends Activity> T manage(int which, Class<T> screen) {
        RoomTestSupport.manage(room, which);
        return start(screen);
    }

    @Test
    public void membersApplicantsAndRulesFollowTheManagersRule() {
        // A peer signed in on the sixth test account joins 80012 and calls memberManager with
        // 10006, 1, 0 before the list opens. The later asserts on 10006 show that he is then
        // waiting among the applicants.
        CommunityRoom.getInstance().memberManager(new Peer("13800000006", 80012).room, 10006, 1, 0);
        AppHost.settle();
        RoomMemeberManagerActivity members = manage(1, RoomMemeberManagerActivity.class);
        RecyclerView rows = list(members, R.id.act_room_memeber_manager_recycler);
        // rows flattens each row's visible texts, so the regex checks order as well as content.
        // There must be exactly two rows, the 管理员 10003 before the member 10004, each followed by
        // whatever else the row shows.
        assertTrue(rows(rows).toString().matches("\\[星星 管理员 10003 .*, 阿杰 成员 10004 .*\\]"));
        // The point beside the right icon is expected to show while someone is waiting to join.
        assertEquals(View.VISIBLE, members.findViewById(R.id.common_control_right_iv_point).getVisibility());

        // of the applicants 月亮湾 and 麦霸小王, the second is let in and the rest cleared
        members.findViewById(R.id.common_control_right_iv).performClick();
        // The click on the right icon only queues the applicants screen, and start builds it from
        // that intent.
        RoomMemeberMessageManagerActivity applicants = start(RoomMemeberMessageManagerActivity.class);
        RecyclerView asking = list(applicants, R.id.act_room_memeber_message_manager_recycler);
        // Child 1 is the second applicant row. Agreeing must make 10006 a member at level 10,
        // while the right text clears the rest, so 10005 is not in the members map afterwards.
        asking.getChildAt(1).findViewById(R.id.item_room_member_message_iv_agree).performClick();
        AppHost.settle();
        applicants.findViewById(R.id.common_control_right_tv).performClick();
        AppHost.settle();
        assertEquals(10, EngineWorld.room(80012).members.get(10006L).level);
        assertFalse(EngineWorld.room(80012).members.containsKey(10005L));
        // After agreeing and clearing, the applicants list is empty and the member list has grown
        // from two rows to three.
        assertEquals(0, list(applicants, R.id.act_room_memeber_message_manager_recycler).getChildCount());
        assertEquals(3, list(members, R.id.act_room_memeber_manager_recycler).getChildCount());

        // 阿杰 made 管理员, then removed
        rows.getChildAt(1).performClick();
        // Calling list again only re-lays the screen out, so row 1 is bound again before its rule
        // button is reached.
        list(members, R.id.act_room_memeber_manager_recycler);
        rows.getChildAt(1).findViewById(R.id.item_room_member_manager_rule).performClick();
        RoomMemberRuleActivity rule = start(RoomMemberRuleActivity.class);
        // Item 1 of the rule list, confirmed with the right text, must toast 设置成功 and store rule
        // 50 for 10004.
        list(rule, R.id.act_room_member_rule_recyclerView).getChildAt(1).performClick();
        rule.findViewById(R.id.common_control_right_tv).performClick();
        AppHost.settle();
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
        assertEquals(50, EngineWorld.room(80012).members.get(10004L).rule);
        list(members, R.id.act_room_memeber_manager_recycler);
        // The delete icon on the same row must remove 10004 from the members map once settled.
        rows.getChildAt(1).findViewById(R.id.item_room_member_manager_delete).performClick();
        AppHost.settle();
        assertFalse(EngineWorld.room(80012).members.containsKey(10004L));

        // a plain member has no management in his family room
        RoomActivity member = enter(80013).get();
        // The same signed-in user enters 80013, where he holds no management, so the 管理 text must
        // be gone.
        assertEquals(View.GONE, member.findViewById(R.id.common_control_right_tv).getVisibility());
    }

    @Test
    public void guestsAndTheBlackListAreManaged() {
        // The guest screen reuses the member screen's recycler id.
        RoomGuestManagerActivity guests = manage(2, RoomGuestManagerActivity.class);
        RecyclerView rows = list(guests, R.id.act_room_memeber_manager_recycler);
        // 10006 is expected as the first guest, and deleting him must empty the room's guest map.
        assertTrue(rows(rows).get(0).startsWith("麦霸小王 10006"));
        rows.getChildAt(0).findViewById(R.id.item_room_guet_iv_delete).performClick();
        AppHost.settle();
        assertTrue(EngineWorld.room(80012).guests.isEmpty());

        // 阿杰, muted earlier, is kicked out of the family for a day, then let back
        new Peer("13800000004", 80012);
        // The handle saved under room_handle is read back and used to call forbidSpeak on 10004
        // with 60 and an empty text. That is why his black-list row starts with 禁言.
        long handle = (Long) SharedPrefsUtil.getPreference(MouseApplication.getAppContext(), "room_handle", 0L);
        CommunityRoom.getInstance().forbidSpeak(handle, 10004, 60, "");
        RoomBlackUserManagerActivity black = manage(3, RoomBlackUserManagerActivity.class);
        rows = list(black, R.id.act_room_memeber_manager_recycler);
        assertTrue(rows(rows).get(0).startsWith("阿杰 10004 禁言"));
        // The path runs from the row tap, to the second button of the two-item dialog, to sex_yes
        // in the popup. Afterwards kickType must be 2, 10004 must be gone from present, and the
        // row must read 踢出家族.
        rows.getChildAt(0).performClick();
        AppHost.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_two_items_second).performClick();
        AppHost.settle();
        RoomTestSupport.popup().findViewById(R.id.sex_yes).performClick();
        AppHost.settle();
        assertEquals(2, EngineWorld.room(80012).black.get(10004L).kickType);
        assertFalse(EngineWorld.room(80012).present.containsKey(10004L));
        assertTrue(rows(list(black, R.id.act_room_memeber_manager_recycler)).get(0).startsWith("阿杰 10004 踢出家族"));
        // A second tap on the kicked row shows a one-item dialog whose first button lifts him,
        // leaving the black map empty.
        list(black, R.id.act_room_memeber_manager_recycler).getChildAt(0).performClick();
        AppHost.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_one_item_first).performClick();
        AppHost.settle();
        assertTrue(EngineWorld.room(80012).black.isEmpty());
    }

    @Test
    public void nameImageAndWelcomeOfTheFamily() throws Exception {
        RoomManagerSettingActivity setting = manage(6, RoomManagerSettingActivity.class);
        setting.findViewById(R.id.act_room_setting_tv_name).performClick();
        RoomManagerSettingNameActivity name = start(RoomManagerSettingNameActivity.class);
        EditText input = (EditText) name.findViewById(R.id.act_room_setting_name_et_name);
        // An empty name is refused on the field itself, with no settle needed, and nothing reaches
        // the model.
        input.setText("");
        name.findViewById(R.id.common_control_right_tv).performClick();
        assertEquals("家族昵称不能为空", input.getError());
        // The new name must reach the model and also the title of the room screen still open
        // underneath.
        input.setText("花鼠之家");
        name.findViewById(R.id.common_control_right_tv).performClick();
        AppHost.settle();
        assertEquals("花鼠之家", EngineWorld.room(80012).name);
        assertEquals("花鼠之家", RoomTestSupport.text(room, R.id.common_control_title_text));

        // a new picture: picked, cropped, uploaded, set as the room's
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is mounted and both storage permissions are granted, so the pick path can run in
        // the test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // A 64x32 PNG in the cache directory serves as the picked image.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "room.png");
        Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(picked));
        // The background tap opens a dialog whose second item starts a pick for result. Feeding
        // back the file's Uri makes the app start a crop for result next.
        setting.findViewById(R.id.act_room_setting_iv_background).performClick();
        AppHost.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_two_items_second).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(setting).getNextStartedActivityForResult();
        shadowOf(setting).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(setting).getNextStartedActivityForResult();
        // The crop is answered by writing a 400x200 PNG where CommonUtils.getCropPhotoFile points
        // and returning RESULT_OK with no data.
        Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
                new FileOutputStream(CommonUtils.getCropPhotoFile()));
        shadowOf(setting).receiveResult(crop.intent, Activity.RESULT_OK, null);
        // Waits up to 10000 ms until the room image no longer ends with room_80012.png, which
        // means the upload and the set have landed.
        AppHost.settleUntil(() -> !EngineWorld.room(80012).image.endsWith("room_80012.png"), 10000);
        // an upload that fails is told
        BackendServer.answer("/image", 500, "");
        // With /image answering 500 and an empty body, a direct uploadImage(2) must end in the
        // 网络异常 toast.
        setting.uploadImage(2);
        AppHost.settleUntil(() -> "网络异常".equals(ShadowToast.getTextOfLatestToast()), 10000);

        // The welcome field opens holding the room's current welcome text.
        RoomWelcomActivity welcome = manage(4, RoomWelcomActivity.class);
        EditText text = (EditText) welcome.findViewById(R.id.act_room_welcome_et_content);
        assertEquals("欢迎来到小花鼠家族，喜欢就加入我们吧！", text.getText().toString());
        text.setText("新人请先报到");
        welcome.findViewById(R.id.act_setting_signature_confirm).performClick();
        // No settle comes before these asserts, so the save must reach the model and finish the
        // screen within the click.
        assertEquals("新人请先报到", EngineWorld.room(80012).welcome);
        assertTrue(welcome.isFinishing());
    }
}
