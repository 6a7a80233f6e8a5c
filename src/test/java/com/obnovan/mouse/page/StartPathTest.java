/*
 * Covers the launch path: splash to guide to login on a first launch, phone login, token login on
 * later launches, and the main screen's tabs and double-back exit. Each test starts from
 * AppHost.fresh. Screens built through start are destroyed after the test, so they hear no later
 * login events. nextStarted polls, because a login only starts its next screen after the host has
 * answered.
 */
package com.obnovan.mouse.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.obnovan.host.AppHost;
import com.obnovan.host.engine.EngineWorld;
import com.obnovan.host.server.BackendServer;
import com.obnovan.mouse.MouseApplication;
import com.obnovan.mouse.R;
import com.obnovan.mouse.bean.LoginResult;
import com.obnovan.utils.SharedPrefsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartPathTest {

    /**
     * Holds only the screens built through start; the main-screen test builds its own activity
     * outside this list.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        AppHost.fresh();
    }

    /** Closes the screens a test started, so they hear no later test's login events. */
    @After
    public void closeScreens() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
    }

    private <T extends Activity> T start(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        screens.add(controller);
        return controller.get();
    }

    private static Intent nextStarted(Activity activity) throws Exception {
        // Tries up to 100 times with 30 ms sleeps and a settle each time, so about 3 seconds, and
        // returns null if nothing has started.
        for (int i = 0; i < 100; i++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(30);
            AppHost.settle();
        }
        return null;
    }

    @Test
    public void firstLaunchShowsTheGuideThatLeadsToLogin() throws Exception {
        Activity splash = start(SplashAct.class);
        // One second of main-looper time lets the splash's delayed step run. On a fresh host that
        // step leads to the guide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent guide = shadowOf(splash).getNextStartedActivity();
        assertEquals(GuidanceActivity.class.getName(), guide.getComponent().getClassName());

        // The guide is built from the intent the splash queued. On the last of its three pages,
        // 立即体验 starts the login screen.
        Activity guidance = Robolectric.buildActivity(GuidanceActivity.class, guide).setup().get();
        ViewPager pager = (ViewPager) guidance.findViewById(R.id.page_frame_layout_pager);
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        ArrayList<View> start = new ArrayList<View>();
        guidance.getWindow().getDecorView().findViewsWithText(start, "立即体验", View.FIND_VIEWS_WITH_TEXT);
        start.get(0).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(guidance).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginByPhoneOpensMainOrShowsTheReason() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        EditText phone = (EditText) login.findViewById(R.id.act_login_et_phone);
        EditText code = (EditText) login.findViewById(R.id.act_login_et_code);
        View button = login.findViewById(R.id.act_login_btn_login);

        // With an empty phone field the login is refused by toast.
        button.performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());

        // A wrong code starts no screen, and a different toast replaces the empty-phone one.
        phone.setText("13800000001");
        code.setText("000000");
        button.performClick();
        AppHost.settle();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(ShadowToast.getTextOfLatestToast().equals("请输入手机号"));

        // An SMS code works as well as the password.
        login.findViewById(R.id.act_login_tv_get_code).performClick();
        // The code the engine last sent to that phone logs in. Main must start carrying a
        // LoginResult for 10001, and user_id and a token the engine accepts must be saved.
        code.setText(EngineWorld.lastCode("13800000001"));
        button.performClick();
        Intent main = nextStarted(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        LoginResult result = (LoginResult) main.getSerializableExtra("mLoginResult");
        assertEquals(10001L, result.getId());
        assertEquals(10001L, (long) (Long) SharedPrefsUtil.getPreference(login, "user_id", 0L));
        assertTrue(EngineWorld.checkToken(10001L, (String) SharedPrefsUtil.getPreference(login, "user_token", "")));
    }

    @Test
    public void laterLaunchLogsInWithTheSavedTokenAndBindsIm() throws Exception {
        // Host sign-in leaves a saved token. With isFirstOpenApp false, the splash logs in with
        // that token, starts main, registers an IM identity and sets arrownock_bind.
        AppHost.signIn("13800000001", "123456");
        SharedPrefsUtil.putPreference(RuntimeEnvironment.getApplication(), "isFirstOpenApp", false);
        Activity splash = start(SplashAct.class);
        Intent main = nextStarted(splash);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertNotNull(BackendServer.imIdentity(10001L));
        assertTrue((Boolean) SharedPrefsUtil.getPreference(splash, "arrownock_bind", false));

        // Replacing the token with one the engine refuses sends a second splash to login instead.
        SharedPrefsUtil.putPreference(splash, "user_token", "refused");
        Activity again = start(SplashAct.class);
        assertEquals(LoginActivity.class.getName(), nextStarted(again).getComponent().getClassName());
    }

    @Test
    public void mainScreenSwitchesTabsAndExitsOnSecondBack() throws Exception {
        // Main is built directly with a LoginResult (result 1, id 10001). The test waits up to
        // 5000 ms for updateInfo and the world fragment's root view before checking tabs.
        AppHost.signIn("13800000001", "123456");
        LoginResult result = new LoginResult();
        result.setResult(1);
        result.setId(10001L);
        result.setName("小花鼠");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("mLoginResult", result);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        AppHost.settleUntil(() -> MouseApplication.updateInfo != null && main.worldFragment.rootView != null, 5000);
        assertTrue(main.worldFragment.isVisible());

        main.findViewById(R.id.topic_mains).performClick();
        AppHost.settle();
        assertTrue(main.topicFragment.isVisible());
        assertFalse(main.worldFragment.isVisible());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        main.findViewById(R.id.me_mains).performClick();
        AppHost.settle();
        assertTrue(main.meFragment.isVisible());
        assertFalse(main.topicFragment.isVisible());

        // The first back press only warns with a toast.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出小花鼠", ShadowToast.getTextOfLatestToast());
        // The second press within two seconds ends the process.
        SecurityManager previous = System.getSecurityManager();
        // This SecurityManager allows every permission but turns System.exit into a
        // SecurityException reading "exit <status>". That lets the second press be caught instead
        // of ending the test run, and the previous manager is restored in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            // Reached only when the second press never calls exit.
            throw new AssertionError("no exit");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        // Since exit threw, the activity can be finishing only if finish ran before the exit call.
        assertTrue(main.isFinishing());
    }
}
