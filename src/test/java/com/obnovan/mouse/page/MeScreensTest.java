/*
 * Checks the "me" screens: settings (clearing the cache, checking for an update, about-us),
 * logout, feedback, withdraw, the comment box, sharing and the money tree. Tests click views, wait
 * on AppHost.settleUntil for the fake backend's answers, and read results from toasts, dialogs,
 * started intents, shared preferences, the local database or the fake servers. MeTestSupport signs
 * in before each test. The withdraw test registers this instance with the app's event bus, so
 * onFollowed collects the open ids of user-follow events until it unregisters.
 */
package com.obnovan.mouse.page;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.obnovan.host.AppHost;
import com.obnovan.host.engine.EngineWorld;
import com.obnovan.host.server.BackendServer;
import com.obnovan.host.server.MeRoutes;
import com.obnovan.mouse.MouseApplication;
import com.obnovan.mouse.R;
import com.obnovan.mouse.bean.MoneyTreeShare;
import com.obnovan.mouse.bean.VersionBean;
import com.obnovan.mouse.capi.event.EventBusManager;
import com.obnovan.mouse.capi.event.UserEvent;
import com.obnovan.mouse.im.controller.IMUserManager;
import com.obnovan.utils.CommonUtils;
import com.obnovan.utils.SharedPrefsUtil;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

/** Settings, feedback, withdraw, the comment box, share for coins and the money tree. */
@RunWith(RobolectricTestRunner.class)
public class MeScreensTest {

    /**
     * Filled by onFollowed while this instance is registered on the event bus; read in the
     * withdraw test.
     */
    private final ArrayList<String> followed = new ArrayList<>();

    @Subscribe
    public void onFollowed(UserEvent.UserWechatAttentioned event) {
        // Keeps each event's openId in order, so the first follow is at index 0.
        followed.add(event.openId);
    }

    @Before
    public void setUp() {
        // Each test starts signed in; the money tree and share tests rely on user id 10001.
        MeTestSupport.signIn();
    }

    /**
     * The extra is always put; the key must not be null.
     */
    private static <T extends Activity> T open(Class<T> screen, String key, String value) {
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(key, value)).setup().get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Clicks the view and waits for the toast the answer brings. */
    private static String toastAfter(View view) throws Exception {
        // Clears earlier toasts, so the wait below sees only a toast from this click.
        ShadowToast.reset();
        view.performClick();
        // A toast that never comes times out after 10000 ms.
        AppHost.settleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        // One more settle so a toast arriving just after the first one is the one returned.
        AppHost.settle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void settingsClearTheCacheCheckForUpdateAndShowAboutUs() throws Exception {
        // Glide keeps its disk cache (in an earlier test's data dir) for the whole JVM: start it afresh.
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        // Glide.tearDown is not public, so it is reached by reflection.
        tearDown.setAccessible(true);
        tearDown.invoke(null);
        Field wrapper = DiskLruCacheWrapper.class.getDeclaredField("wrapper");
        wrapper.setAccessible(true);
        // Clearing the static disk-cache wrapper makes Glide open its disk cache again in this
        // test's data dir.
        wrapper.set(null, null);
        File cached = new File(Glide.getPhotoCacheDir(RuntimeEnvironment.getApplication()), "cached.0");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            // Writes 3 MiB of zeros, so the cache size label starts with "3".
            out.write(new byte[3 * 1024 * 1024]);
        }
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(text(setting, R.id.act_setting_tv_cache).startsWith("3"));
        setting.findViewById(R.id.act_setting_cache_rl).performClick();
        // The label shows 0M right away, while deleting the files finishes later; the next wait
        // checks that.
        assertEquals("0M", text(setting, R.id.act_setting_tv_cache));
        AppHost.settleUntil(() -> !cached.exists(), 10000);

        // Update info whose cur equals min (both 1), used for the no-update case.
        String latest = "{\"update\":{\"min\":1,\"cur\":1,\"desc\":\"\",\"url\":\"\"}}";
        MouseApplication.updateInfo = CommonUtils.getGson().fromJson(latest, VersionBean.class);
        setting.findViewById(R.id.act_setting_update).performClick();
        // With cur 1 the check answers with an up-to-date toast and no dialog.
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
        // Storage permissions are granted before the newer version is offered, so the prompt is
        // shown.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // Raising cur to 2 makes the same check show the new-version dialog, found below by its
        // text.
        MouseApplication.updateInfo = CommonUtils.getGson().fromJson(latest.replace("\"cur\":1", "\"cur\":2"), VersionBean.class);
        setting.findViewById(R.id.act_setting_update).performClick();
        AppHost.settle();
        ArrayList<View> prompt = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(prompt, "发现新版本", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, prompt.size());

        setting.findViewById(R.id.act_setting_aboutus).performClick();
        // About-us starts a screen that gets its page address under the "mUrl" extra.
        assertEquals("https://app.service.example/aboutus", MeTestSupport.nextStarted().getStringExtra("mUrl"));
    }

    @Test
    public void logoutClearsTheSessionAndReturnsToLogin() throws Exception {
        // Binds IM first so logout has an IM user to clear.
        MeTestSupport.bindIm();
        // Kept to show logout replaces the app's user handle.
        long handle = MouseApplication.userHandle;
        // A second open screen, to show logout finishes other screens too.
        MoneyTreeActivity other = Robolectric.buildActivity(MoneyTreeActivity.class).setup().get();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.act_setting_tv_logout).performClick();

        assertEquals(LoginActivity.class.getName(), MeTestSupport.nextStarted().getComponent().getClassName());
        // Both screens finish, and the login screen is the next one started.
        assertTrue(other.isFinishing() && setting.isFinishing());
        // The token and user id preferences go back to their defaults.
        assertEquals("", SharedPrefsUtil.getPreference(setting, "user_token", ""));
        assertEquals(0L, SharedPrefsUtil.getPreference(setting, "user_id", 0L));
        assertEquals(0, MouseApplication.userId);
        assertNotEquals(handle, MouseApplication.userHandle);
        assertNull(IMUserManager.getInstance(setting).getCurrentUser());
    }

    @Test
    public void feedbackIsPostedAndEmptyContentJustCloses() throws Exception {
        // With nothing typed, confirm just finishes the screen.
        SettingFeedbackActivity empty = Robolectric.buildActivity(SettingFeedbackActivity.class).setup().get();
        empty.findViewById(R.id.act_setting_signature_confirm).performClick();
        assertTrue(empty.isFinishing());

        SettingFeedbackActivity feedback = Robolectric.buildActivity(SettingFeedbackActivity.class).setup().get();
        ((EditText) feedback.findViewById(R.id.act_setting_feedback_et_content)).setText("房间里的声音有点卡");
        ((EditText) feedback.findViewById(R.id.act_setting_feedback_et_tontact)).setText("QQ 12345");
        // The counter counts the content's characters: the typed text has 9, out of 200.
        assertEquals("建议反馈内容(9/200)", text(feedback, R.id.act_room_welcome_tv_count));
        feedback.findViewById(R.id.act_setting_signature_confirm).performClick();
        // The screen finishes at once; the report reaches the server later.
        assertTrue(feedback.isFinishing());
        AppHost.settleUntil(() -> MeRoutes.reports().size() == 1, 10000);
        MeRoutes.Report report = MeRoutes.reports().get(0);
        // The report is stored under the signed-in user id, 10001.
        assertEquals(10001, report.userId);
        assertEquals("房间里的声音有点卡", report.content);
        assertEquals("QQ 12345", report.contact);
    }

    @Test
    public void withdrawChecksTheUnionidAmongTheFollowers() throws Exception {
        // Registered so onFollowed receives the follow event the withdraw screen posts.
        EventBusManager.getInstance().register(this);
        // The union id under "unionid" is what the screen checks among the followers.
        WithdrawActivity withdraw = open(WithdrawActivity.class, "unionid", "union-1");
        View followedButton = withdraw.findViewById(R.id.act_withdraw_tv_attentioned);
        // Nobody follows with union-1 yet, so the screen warns and stays open.
        assertEquals("您还未关注公众号！", toastAfter(followedButton));
        assertFalse(withdraw.isFinishing());
        // a proxy's page in place of the reply
        BackendServer.answer("/user/openid", 200, "<html>504</html>");
        assertEquals("网络异常", toastAfter(followedButton));
        // Clears the canned answer so the next click reaches the normal route.
        BackendServer.reset();

        // Links union-1 to openid-1 on the fake server, so the next check passes.
        MeRoutes.follow("union-1", "openid-1");
        followedButton.performClick();
        // A passing check finishes the screen and posts the follow event with openid-1.
        AppHost.settleUntil(withdraw::isFinishing, 10000);
        assertEquals("openid-1", followed.get(0));
        // Unregistered so this instance gets no events after the test.
        EventBusManager.getInstance().unregister(this);
    }

    @Test
    public void theCommentBoxNamesTheUserAndReturnsTheText() {
        // The user name under "commentToUser" appears in the input's hint.
        CommentActivity comment = open(CommentActivity.class, "commentToUser", "大橘猫");
        EditText input = (EditText) comment.findViewById(R.id.et_comment_room);
        assertEquals("回复: 大橘猫", input.getHint().toString());
        // Text of only spaces counts as empty: sending does nothing and the screen stays.
        input.setText("   ");
        comment.findViewById(R.id.comment_iv_send).performClick();
        assertFalse(comment.isFinishing());
        // Leading and trailing spaces are trimmed, and the screen returns RESULT_OK with the text
        // under "commentContent".
        input.setText(" 说得好 ");
        comment.findViewById(R.id.comment_iv_send).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(comment).getResultCode());
        assertEquals("说得好", shadowOf(comment).getResultIntent().getStringExtra("commentContent"));

        // Without a user name the hint is the plain default.
        CommentActivity plain = Robolectric.buildActivity(CommentActivity.class).setup().get();
        assertEquals("我也说一句...", ((EditText) plain.findViewById(R.id.et_comment_room)).getHint().toString());
        // Tapping this outer layout closes the box with RESULT_CANCELED.
        plain.findViewById(R.id.faceRelativeLayout_comment).performClick();
        assertTrue(plain.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(plain).getResultCode());
    }

    /**
     * Reads the first share record of user 10001 and returns its count; it throws if there is no
     * record.
     */
    private static int todayShares() {
        return new Select().from(MoneyTreeShare.class).where("userId = ? ", 10001L).<MoneyTreeShare>executeSingle().count;
    }

    /** Taps share on the screen and answers WeChat's dialog with the button which. */
    private static String share(DistributeActivity distribute, int which) {
        // The share tap shows an alert dialog whose buttons stand for the outcome of the share.
        distribute.findViewById(R.id.act_distribute_share).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        // Settle so the toast for the chosen outcome has been shown before it is read.
        AppHost.settle();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Lays the screen out, so its views are measured before they are clicked.
     */
    private static DistributeActivity openDistribute() {
        DistributeActivity distribute = Robolectric.buildActivity(DistributeActivity.class).setup().get();
        MeTestSupport.layout(distribute);
        return distribute;
    }

    @Test
    public void onlyCompletedSharesCountAndOnlyForTheDay() {
        // The share card shows the user name from this preference.
        SharedPrefsUtil.putPreference(MouseApplication.getAppContext(), "user_name", "小花鼠");
        DistributeActivity distribute = openDistribute();
        assertEquals("小花鼠", text(distribute, R.id.layout_share_tv_name));
        assertEquals("分享成功", share(distribute, DialogInterface.BUTTON_POSITIVE));
        assertEquals("取消分享", share(distribute, DialogInterface.BUTTON_NEGATIVE));
        assertEquals("分享失败", share(distribute, DialogInterface.BUTTON_NEUTRAL));
        // Of the three outcomes only the positive one added a share: 1.
        assertEquals(1, todayShares());
        share(distribute, DialogInterface.BUTTON_POSITIVE);
        // A second completed share the same day raises the count to 2.
        assertEquals(2, todayShares());

        MoneyTreeShare record = new Select().from(MoneyTreeShare.class).where("userId = ? ", 10001L).executeSingle();
        // Moves the record back 24 hours, so the next share falls on another day.
        record.time -= 24L * 3600 * 1000;
        record.save();
        share(openDistribute(), DialogInterface.BUTTON_POSITIVE);
        // A share on a new day starts the count again at 1, not 3.
        assertEquals(1, todayShares());

        distribute.findViewById(R.id.act_distribute_gold).performClick();
        // The gold button opens the money tree screen.
        assertEquals(MoneyTreeActivity.class.getName(), MeTestSupport.nextStarted().getComponent().getClassName());
    }

    @Test
    public void theMoneyTreeGivesOneHarvestADayPlusOnePerShare() throws Exception {
        // Records 2 shares today for user 10001 before the screen reads them.
        new MoneyTreeShare(10001, System.currentTimeMillis(), 2).update();
        MoneyTreeActivity tree = Robolectric.buildActivity(MoneyTreeActivity.class).setup().get();
        // The count of shakes left is filled in after the server answers, so wait for the label to
        // have text.
        AppHost.settleUntil(() -> text(tree, R.id.act_money_tree_tv_left).length() > 0, 10000);
        assertEquals("我的金币：500", text(tree, R.id.act_money_tree_tv_coin));
        // One daily shake plus one for each of the 2 shares gives 3.
        assertEquals("今天还可以摇3次", text(tree, R.id.act_money_tree_tv_left));

        View trunk = tree.findViewById(R.id.act_money_tree_iv_tree);
        // Each shake gives 20 coins: 500 + 20 = 520.
        assertEquals("摇到20金币", toastAfter(trunk));
        assertEquals("我的金币：520", text(tree, R.id.act_money_tree_tv_coin));
        toastAfter(trunk);
        toastAfter(trunk);
        // The three allowed shakes are used, so the fourth is refused.
        assertEquals("今天的金币已经摇完了", toastAfter(trunk));
        // The server's account holds 500 + 3 × 20 = 560.
        assertEquals(560, EngineWorld.account(10001).coin);
        assertEquals("今天的金币已经摇完了，分享一次可以多摇一次", text(tree, R.id.act_money_tree_tv_left));
    }
}
