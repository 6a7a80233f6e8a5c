/*
 * Drives the profile editing screen end to end against the in-process engine and backend. The test
 * signs in, opens UserInfoActivity with the user's current UserInfo, and edits every field through
 * its dialog, popup or child screen. It then saves and checks the engine account, the IM user,
 * shared preferences and the IM identity on the server. The helpers answer and birthday wrap the
 * two recurring patterns: a child screen started for result, and the date wheel popup. Order
 * matters, because the final save only succeeds once the over-long name has been replaced.
 */
package com.obnovan.mouse.page;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obnovan.host.AppHost;
import com.obnovan.host.engine.EngineWorld;
import com.obnovan.host.server.BackendServer;
import com.obnovan.mouse.MouseApplication;
import com.obnovan.mouse.R;
import com.obnovan.mouse.capi.CommunityUser;
import com.obnovan.mouse.capi.bean.UserInfo;
import com.obnovan.mouse.im.controller.IMUserManager;
import com.obnovan.mouse.widget.wheel.WheelView;
import com.obnovan.utils.AddressData;
import com.obnovan.utils.CommonUtils;
import com.obnovan.utils.SharedPrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {

    /**
     * The screen under test, built inside the test; text() and both helpers read and tap through
     * it, so it must exist before they run.
     */
    private UserInfoActivity info;

    /**
     * Throws ClassCastException if the id does not belong to a TextView, so only label ids are
     * passed here.
     */
    private String text(int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    /** Opens the screen the row starts, types value there, confirms, and hands its result back. */
    private void answer(int row, Class<? extends Activity> screenClass, int editId, String value) {
        // The row must start its child screen for result; otherwise
        // getNextStartedActivityForResult gives null and the next line throws.
        info.findViewById(row).performClick();
        ShadowActivity.IntentForResult started = shadowOf(info).getNextStartedActivityForResult();
        // The child is built from the very intent the row started, so it sees the same extras it
        // would in the app.
        Activity screen = Robolectric.buildActivity(screenClass, started.intent).setup().get();
        ((EditText) screen.findViewById(editId)).setText(value);
        // The title bar's right button is the child's confirm, which sets the result code and
        // intent read back below.
        screen.findViewById(R.id.common_control_right_tv).performClick();
        // receiveResult runs the profile screen's onActivityResult with the child's outcome; a
        // refused value leaves the row unchanged.
        shadowOf(info).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Picks year index y (149 = this year), month m and day d (0-based) in the birthday popup. */
    private PopupWindow birthday(int y, int m, int d) {
        info.findViewById(R.id.act_info_birthday_rl).performClick();
        // The popup is taken as the application's latest one, so no other popup may open between
        // the click and this call.
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View v = pop.getContentView();
        ((WheelView) v.findViewById(R.id.wheel_year)).setSelection(y);
        ((WheelView) v.findViewById(R.id.wheel_month)).setSelection(m);
        ((WheelView) v.findViewById(R.id.wheel_day)).setSelection(d);
        // date_yes checks the picked date; a refused date keeps the popup showing, which is why
        // the window is returned to the caller.
        v.findViewById(R.id.date_yes).performClick();
        return pop;
    }

    @Test
    public void editingTheProfileSavesItEverywhere() throws Exception {
        // A signed-in user with an IM session is needed for the IM and preference checks at the
        // end.
        MeTestSupport.signIn();
        MeTestSupport.bindIm();
        // Granting storage access lets the photo step read the picked file and write the crop file
        // without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        UserInfo mine = new UserInfo();
        // Fills mine from the engine for the current handle; the screen shows whatever it is
        // handed, so the name check below verifies this load.
        CommunityUser.getInstance().getUserInfo(MouseApplication.userHandle, mine);
        info = Robolectric.buildActivity(UserInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class).putExtra("userInfo", mine)).setup().get();
        assertEquals("小花鼠", text(R.id.act_userInfo_tv_name));

        // Name: blank refused, at most 32 bytes (10 Chinese characters).
        info.findViewById(R.id.act_info_name_rl).performClick();
        // The name row opens an AlertDialog, found as the latest one shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) dialog.findViewById(R.id.dialog_room_filtration_et_content);
        name.setText("");
        dialog.findViewById(R.id.dialog_filtration_tv_add).performClick();
        // A blank name puts an inline error on the field and keeps the dialog open.
        assertEquals("输入内容不能为空", name.getError().toString());
        name.setText("一二三四五六七八九十百");
        // Eleven characters are cut to ten on input: ten three-byte UTF-8 characters make 30
        // bytes, and an eleventh would make 33, over 32.
        assertEquals("一二三四五六七八九十", name.getText().toString());
        // 24 letters fit in 32 bytes but not in the engine's 20 characters: saving is refused.
        name.setText("abcdefghijklmnopqrstuvwx");
        dialog.findViewById(R.id.dialog_filtration_tv_add).performClick();
        // The dialog accepts 24 letters and closes; the 20-character limit is only enforced when
        // the whole profile is saved.
        assertFalse(dialog.isShowing());
        info.findViewById(R.id.common_control_right_tv).performClick();
        // Runs pending work until the engine's refusal arrives as a toast, failing after 10000 ms.
        AppHost.settleUntil(() -> "昵称不能超过20个字".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // A refused save keeps the screen open, so the name can still be corrected.
        assertFalse(info.isFinishing());
        info.findViewById(R.id.act_info_name_rl).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialog_room_filtration_et_content)).setText("花花");
        dialog.findViewById(R.id.dialog_filtration_tv_add).performClick();
        assertEquals("花花", text(R.id.act_userInfo_tv_name));

        // Birthday: a future date is refused, a past one sets the constellation. (Taps on one row
        // within 2 s count once, so other rows are tapped in between.)
        if (!CommonUtils.getCurrentDate().endsWith("-12-31")) {
            // Month index 11 and day index 30 give 31 December of this year.
            PopupWindow pop = birthday(149, 11, 30);
            assertTrue(pop.isShowing());
            assertEquals("请您选择小于现在的日期", ShadowToast.getTextOfLatestToast());
            pop.dismiss();
        }
        // An empty hobby is refused there and changes nothing here.
        answer(R.id.act_info_hobby_rl, SettingHobbyActivity.class, R.id.act_setting_hobby_et_content, "");
        assertEquals("请输入您的爱好", ShadowToast.getTextOfLatestToast());
        assertEquals("唱歌、旅行", text(R.id.act_userInfo_tv_hobby));
        birthday(120, 6, 30);
        String born = text(R.id.act_userInfo_tv_birthday);
        // Month index 6 and day index 30 give 31 July, whatever year index 120 is.
        assertTrue(born, born.endsWith("-07-31"));
        // The constellation label is derived from the month and day just picked.
        assertEquals("狮子座", text(R.id.act_userInfo_tv_constellation));

        // Hometown from the address wheels.
        AppHost.settleUntil(() -> AddressData.countryRegions != null, 10000);
        info.findViewById(R.id.act_info_hometown_rl).performClick();
        PopupWindow address = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Confirms the wheels' default selection, which must give a nonempty hometown other than
        // 北京.
        address.getContentView().findViewById(R.id.date_yes).performClick();
        String home = text(R.id.act_userInfo_tv_hometown);
        assertFalse(home.isEmpty() || home.equals("北京"));

        // Signature and hobby are set through their child screens; the hobby row was last tapped
        // well before, so this tap counts.
        answer(R.id.act_info_signature_rl, SettingSignatureActivity.class, R.id.act_setting_signature_et_content, "新的签名");
        answer(R.id.act_info_hobby_rl, SettingHobbyActivity.class, R.id.act_setting_hobby_et_content, "钓鱼");

        // Occupation: the picked row is reported when the picker closes.
        info.findViewById(R.id.act_info_work_rl).performClick();
        // The occupation row uses a plain startActivity; the choice reaches the profile when the
        // picker closes.
        Intent work = shadowOf(info).getNextStartedActivity();
        ActivityController<UserinfoWorkActivity> picker = Robolectric.buildActivity(UserinfoWorkActivity.class, work).setup();
        // The picker must be laid out so the RecyclerView has bound holders; otherwise
        // findViewHolderForAdapterPosition returns null.
        MeTestSupport.layout(picker.get());
        RecyclerView rows = (RecyclerView) picker.get().findViewById(R.id.act_userinfo_work_recyclerView);
        // Row 8 is the one whose label is 教育/培训, as the assertion below shows.
        rows.findViewHolderForAdapterPosition(8).itemView.performClick();
        // The pick is only reported once the picker goes through pause, stop and destroy.
        picker.pause().stop().destroy();
        assertEquals("教育/培训", text(R.id.act_userInfo_tv_work));

        // Photo: pick, crop, upload.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        // This 64x64 PNG in the cache dir is the image the pick returns.
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(picked));
        info.findViewById(R.id.act_userinfo_iv_header).performClick();
        AppHost.settle();
        // The dialog's second button starts the pick, which the test pins to request code 160.
        MeTestSupport.clickInDialog(R.id.btn_dialog_two_items_second);
        ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(160, pick.requestCode);
        // Returning the file URI for request 160 makes the screen start a crop for request 162.
        shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(162, crop.requestCode);
        // The crop output is written straight to getCropPhotoFile(), since no crop app runs; the
        // screen reads it once request 162 returns.
        Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
                new FileOutputStream(CommonUtils.getCropPhotoFile()));
        shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, null);
        // The upload deletes the crop file when done, so the file's disappearance marks the end of
        // the upload.
        AppHost.settleUntil(() -> !CommonUtils.getCropPhotoFile().exists(), 10000);
        // an upload that fails is told, and its crop file goes too
        BackendServer.answer("/image", 500, "");
        // An empty crop file gives uploadAvatar a file to send and then delete.
        new FileOutputStream(CommonUtils.getCropPhotoFile()).close();
        info.uploadAvatar(1);
        AppHost.settleUntil(() -> !CommonUtils.getCropPhotoFile().exists(), 10000);
        assertEquals("网络异常", ShadowToast.getTextOfLatestToast());

        // With the name now 花花, the save succeeds and the screen finishes.
        info.findViewById(R.id.common_control_right_tv).performClick();
        AppHost.settleUntil(info::isFinishing, 10000);
        // Account 10001 in the engine must now hold every edited field.
        EngineWorld.Account me = EngineWorld.account(10001);
        assertEquals("花花", me.nickname);
        assertEquals(born, me.birthday);
        assertEquals(home, me.home);
        assertEquals("新的签名", me.signature);
        assertEquals("钓鱼", me.interest);
        assertEquals("教育/培训", me.work);
        // The saved head image must name a file the backend actually received.
        assertNotNull(BackendServer.upload(me.headImg));
        assertEquals("花花", IMUserManager.getInstance(info).getCurrentUser().nickname);
        // The new image and name are also stored in preferences under user_image and user_name.
        assertEquals(me.headImg, SharedPrefsUtil.getPreference(info, "user_image", ""));
        assertEquals("花花", SharedPrefsUtil.getPreference(info, "user_name", ""));
        // The IM server's copy of the name updates asynchronously, so the test waits for it
        // instead of asserting at once.
        AppHost.settleUntil(() -> "花花".equals(BackendServer.imIdentity(10001).name), 10000);
    }
}
