package com.obnovan.mouse.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.obnovan.host.AppHost;
import com.obnovan.host.server.MeRoutes;
import com.obnovan.mouse.R;
import com.obnovan.mouse.capi.event.EventBusManager;
import com.obnovan.mouse.capi.event.UserEvent;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WithdrawActivityTest {

    private final List<String> followed = new ArrayList<>();

    @Subscribe
    public void onFollowed(UserEvent.UserWechatAttentioned event) {
        followed.add(event.openId);
    }

    @Test
    public void followedIsCheckedWithTheUnionid() throws Exception {
        MeTestSupport.signIn();
        EventBusManager.getInstance().register(this);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WithdrawActivity.class).putExtra("unionid", "union-1");
        final WithdrawActivity withdraw = Robolectric.buildActivity(WithdrawActivity.class, intent).setup().get();

        // Not following yet: the message, the screen stays.
        withdraw.findViewById(R.id.act_withdraw_tv_attentioned).performClick();
        AppHost.settleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        assertEquals("您还未关注公众号！", ShadowToast.getTextOfLatestToast());
        assertFalse(withdraw.isFinishing());

        MeRoutes.follow("union-1", "openid-1");
        withdraw.findViewById(R.id.act_withdraw_tv_attentioned).performClick();
        AppHost.settleUntil(withdraw::isFinishing, 10000);
        assertEquals("openid-1", followed.get(0));
        EventBusManager.getInstance().unregister(this);
    }
}
