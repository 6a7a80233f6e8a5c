/*
 * Hosts MeFragment in a minimal BaseActivity and checks the Me tab against the signed-in fixture
 * account. The account supplies the name, id and balances, and an engine-side coin change must
 * reach the label. Each entry must start its screen, and the withdraw path goes through the WeChat
 * authorisation dialog. MeTestSupport.signIn must run before the host is built. tap clicks an
 * entry and returns the next started intent from MeTestSupport.nextStarted.
 */
package com.obnovan.mouse.fragment;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.obnovan.host.AppHost;
import com.obnovan.host.engine.EngineWorld;
import com.obnovan.mouse.R;
import com.obnovan.mouse.base.BaseActivity;
import com.obnovan.mouse.capi.bean.UserInfo;
import com.obnovan.mouse.capi.event.EventBusManager;
import com.obnovan.mouse.capi.event.UserEvent;
import com.obnovan.mouse.page.DistributeActivity;
import com.obnovan.mouse.page.MeTestSupport;
import com.obnovan.mouse.page.MyFamilyActivity;
import com.obnovan.mouse.page.MyTopicActivity;
import com.obnovan.mouse.page.RankingListActivity;
import com.obnovan.mouse.page.RechargeActivity;
import com.obnovan.mouse.page.SettingActivity;
import com.obnovan.mouse.page.SettingFeedbackActivity;
import com.obnovan.mouse.page.UserInfoActivity;
import com.obnovan.mouse.page.WithdrawActivity;
import com.obnovan.utils.SharedPrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MeFragmentTest {

    /** A plain screen holding the Me tab. */
    public static class MeHost extends BaseActivity {
        /**
         * onCreate calls initView itself. The fragment is added with commitNow, so its views exist
         * when setup() returns and findViewById finds them at once.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            initView(savedInstanceState);
        }

        @Override
        public void initView(Bundle bundle) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, MeFragment.newInstance()).commitNow();
        }
    }

    /**
     * Assigned in each test after sign-in; text and tap read it.
     */
    private MeHost host;

    private String text(int id) {
        return ((TextView) host.findViewById(id)).getText().toString();
    }

    /**
     * Returns null when the click started nothing, which the cancelled-authorisation case checks.
     */
    private Intent tap(int id) {
        host.findViewById(id).performClick();
        return MeTestSupport.nextStarted();
    }

    @Test
    public void showsTheUserAndBalancesAndOpensEachEntry() {
        MeTestSupport.signIn();
        host = Robolectric.buildActivity(MeHost.class).setup().get();
        assertEquals("小花鼠", text(R.id.frag_me_tv_name));
        assertEquals("ID：10001", text(R.id.frag_me_tv_id));
        assertEquals("金币：500", text(R.id.frag_me_tv_coin));
        assertEquals("钻石：1000", text(R.id.frag_me_tv_diamond));
        // The name is also stored in shared preferences under user_name.
        assertEquals("小花鼠", SharedPrefsUtil.getPreference(host, "user_name", ""));
        // Coins added on the engine side must reach the label after settling: 500 + 20 gives 520.
        EngineWorld.addCoin(10001, 20);
        AppHost.settle();
        assertEquals("金币：520", text(R.id.frag_me_tv_coin));

        Intent profile = tap(R.id.frag_me_rl_user);
        assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("小花鼠", ((UserInfo) profile.getSerializableExtra("userInfo")).getName());
        // ids and screens are parallel arrays, and entry i must open screens[i]. A new entry has
        // to go into both at the same index.
        int[] ids = {R.id.frag_me_tv_family, R.id.frag_me_tv_topic, R.id.frag_me_tv_recharge, R.id.frag_me_tv_distribute,
                R.id.frag_me_tv_ranking, R.id.frag_me_tv_feedback, R.id.frag_me_tv_setting};
        Class<?>[] screens = {MyFamilyActivity.class, MyTopicActivity.class, RechargeActivity.class, DistributeActivity.class,
                RankingListActivity.class, SettingFeedbackActivity.class, SettingActivity.class};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(screens[i].getName(), tap(ids[i]).getComponent().getClassName());
        }
    }

    /** Taps withdraw; a tap on another entry first, as repeated taps on one entry within 2 s are dropped. */
    private void tapWithdraw() {
        // Going through tap consumes the settings intent, so it cannot be mistaken later for the
        // withdraw result.
        tap(R.id.frag_me_tv_setting);
        host.findViewById(R.id.frag_me_tv_withdraw).performClick();
    }

    @Test
    public void withdrawAsksWechatOnceThenFollowsTheAccount() {
        MeTestSupport.signIn();
        host = Robolectric.buildActivity(MeHost.class).setup().get();
        tapWithdraw();
        // Refusing authorisation toasts and starts nothing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.settle();
        assertEquals("已取消微信授权", ShadowToast.getTextOfLatestToast());
        assertEquals(null, MeTestSupport.nextStarted());

        tapWithdraw();
        AlertDialog wechat = ShadowAlertDialog.getLatestAlertDialog();
        // Accepting authorisation opens WithdrawActivity with a unionid extra longer than 10
        // characters.
        wechat.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        Intent withdraw = MeTestSupport.nextStarted();
        assertEquals(WithdrawActivity.class.getName(), withdraw.getComponent().getClassName());
        String unionid = withdraw.getStringExtra("unionid");
        assertTrue(unionid.length() > 10);

        // The same WeChat identity next time, without asking.
        tapWithdraw();
        // The latest alert being still the earlier one shows no new authorisation dialog appeared,
        // yet the same unionid is sent again.
        assertEquals(wechat, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(unionid, MeTestSupport.nextStarted().getStringExtra("unionid"));

        // After this event the withdraw label changes, and withdraw toasts instead of starting a
        // screen.
        EventBusManager.getInstance().post(new UserEvent.UserWechatAttentioned("openid-1"));
        AppHost.settle();
        assertEquals("提现（已关注公众号）", text(R.id.frag_me_tv_withdraw));
        tapWithdraw();
        assertEquals("已关注公众号，请在公众号中提现", ShadowToast.getTextOfLatestToast());
    }
}
