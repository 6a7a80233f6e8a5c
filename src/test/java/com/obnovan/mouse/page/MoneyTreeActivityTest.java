package com.obnovan.mouse.page;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.obnovan.host.AppHost;
import com.obnovan.host.engine.EngineWorld;
import com.obnovan.mouse.R;
import com.obnovan.mouse.bean.MoneyTreeShare;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MoneyTreeActivityTest {

    private MoneyTreeActivity tree;

    private String text(int id) {
        return ((TextView) tree.findViewById(id)).getText().toString();
    }

    private String pick() throws Exception {
        ShadowToast.reset();
        tree.findViewById(R.id.act_money_tree_iv_tree).performClick();
        AppHost.settleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        AppHost.settle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void oneHarvestADayPlusOnePerShareToday() throws Exception {
        MeTestSupport.signIn();
        new MoneyTreeShare(10001, System.currentTimeMillis(), 2).update();
        tree = Robolectric.buildActivity(MoneyTreeActivity.class).setup().get();
        AppHost.settleUntil(() -> text(R.id.act_money_tree_tv_left).length() > 0, 10000);
        assertEquals("我的金币：500", text(R.id.act_money_tree_tv_coin));
        assertEquals("今天还可以摇3次", text(R.id.act_money_tree_tv_left));

        assertEquals("摇到20金币", pick());
        assertEquals("我的金币：520", text(R.id.act_money_tree_tv_coin));
        pick();
        pick();
        assertEquals("今天的金币已经摇完了", pick());
        assertEquals(560, EngineWorld.account(10001).coin);
        assertEquals("今天的金币已经摇完了，分享一次可以多摇一次", text(R.id.act_money_tree_tv_left));
    }
}
