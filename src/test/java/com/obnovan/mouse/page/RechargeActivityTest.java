/*
 * Robolectric tests of the recharge screen. setUp signs in as the seeded account, waits until six
 * prices have loaded and no dialog is showing, then lays out the list so its rows can be clicked.
 * pay selects a pay method and a price row, then waits for the screen to start the payment SDK's
 * page for a result. comeBack builds that page, backs out of it, feeds its result code to the
 * recharge screen and waits for a toast. PayRoutes holds the orders, so a test can read the last
 * one or mark it paid between pay and comeBack.
 */
package com.obnovan.mouse.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.obnovan.host.AppHost;
import com.obnovan.host.engine.EngineWorld;
import com.obnovan.host.server.PayRoutes;
import com.obnovan.mouse.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sdk.pay.PayWebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class RechargeActivityTest {

    private RechargeActivity recharge;
    private RecyclerView prices;

    @Before
    public void setUp() throws Exception {
        AppHost.signIn("13800000001", "123456");
        recharge = Robolectric.buildActivity(RechargeActivity.class).setup().get();
        prices = (RecyclerView) recharge.findViewById(R.id.act_recharge_recyclerView);
        // Prices and the payment config have arrived when the list is full and the wait is over.
        AppHost.settleUntil(() -> prices.getAdapter().getItemCount() == 6 && !latestDialogShowing(), 10000);
        // measure(0, 0) leaves both directions unspecified; the layout then gives the list a 1080
        // by 1920 area, so the six rows get view holders.
        prices.measure(0, 0);
        prices.layout(0, 0, 1080, 1920);
    }

    /**
     * True only while the last dialog exists and is still on screen.
     */
    private static boolean latestDialogShowing() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing();
    }

    private String balance() {
        return ((TextView) recharge.findViewById(R.id.act_recharge_tv_balance_left)).getText().toString();
    }

    /** Picks the pay method and the price row, and returns the payment page the SDK opened. */
    private Intent pay(int radioId, int row) throws Exception {
        recharge.findViewById(radioId).performClick();
        prices.findViewHolderForAdapterPosition(row).itemView.performClick();
        // The screen opens the payment page with startActivityForResult, so the peek is polled
        // until it appears; the get below then consumes it.
        AppHost.settleUntil(() -> shadowOf(recharge).peekNextStartedActivityForResult() != null, 10000);
        return shadowOf(recharge).getNextStartedActivityForResult().intent;
    }

    /** The user comes back from the payment page; the page hands back its result. */
    private void comeBack(Intent page) throws Exception {
        PayWebViewActivity web = Robolectric.buildActivity(PayWebViewActivity.class, page).setup().get();
        // Backing out is how the page ends; receiveResult then delivers the result code it set,
        // with no data intent.
        web.onBackPressed();
        // Toasts are cleared first, so the wait only ends on the toast caused by this result.
        ShadowToast.reset();
        shadowOf(recharge).receiveResult(page, shadowOf(web).getResultCode(), null);
        AppHost.settleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
    }

    @Test
    public void opensWithTheBalanceAndThePrices() {
        assertEquals("当前余额：" + EngineWorld.account(10001).diamond + "钻", balance());
        // Row 1 is the 300-diamond price at 30, a rate of 10 diamonds per unit of money.
        TextView diamond = prices.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_recharge_diamond);
        TextView money = prices.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_recharge_money);
        assertEquals("300 钻石", diamond.getText().toString());
        assertEquals("¥30", money.getText().toString());
    }

    @Test
    public void anAmountMakesAnOrderAndOpensItsPaymentPage() throws Exception {
        Intent page = pay(R.id.radiobutton_alipay, 2);
        PayRoutes.Order order = PayRoutes.lastOrder();
        // Row 2 follows the same rate: money 68 buys 680 diamonds, and the alipay radio gives
        // payMode 4.
        assertEquals(68, order.money);
        assertEquals(680, order.amount);
        assertEquals(4, order.payMode);
        assertEquals(PayWebViewActivity.class.getName(), page.getComponent().getClassName());
        // The SDK page address is the sandbox base plus the order's token.
        assertEquals(PayRoutes.SANDBOX + "/pay/page?token=" + order.token, page.getStringExtra("url"));

        PayWebViewActivity web = Robolectric.buildActivity(PayWebViewActivity.class, page).setup().get();
        // The payment activity's content root holds the WebView as its first child, and that
        // WebView loaded the given url.
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(page.getStringExtra("url"), shadowOf(view).getLastLoadedUrl());

        // WeChat for the next order.
        pay(R.id.radiobutton_wechat, 0);
        // The wechat radio gives payMode 3.
        assertEquals(3, PayRoutes.lastOrder().payMode);
    }

    @Test
    public void comingBackFromAnUnpaidOrderSaysFailureAndKeepsTheBalance() throws Exception {
        String before = balance();
        Intent page = pay(R.id.radiobutton_wechat, 0);
        comeBack(page);
        assertEquals(recharge.getString(R.string.pay_failure), ShadowToast.getTextOfLatestToast());
        assertEquals(before, balance());
        // Nothing marked the order paid, so it stays unpaid and the balance text is unchanged.
        assertFalse(PayRoutes.lastOrder().paid);
    }

    @Test
    public void anOrderMarkedPaidSaysSuccessAndShowsTheNewBalance() throws Exception {
        long before = EngineWorld.account(10001).diamond;
        Intent page = pay(R.id.radiobutton_wechat, 1);
        // Marking the order paid before the user comes back is what makes comeBack report success;
        // a second mark of the same order number returns false.
        assertTrue(PayRoutes.markPaid(PayRoutes.lastOrder().sn));
        assertFalse("paid once only", PayRoutes.markPaid(PayRoutes.lastOrder().sn));
        comeBack(page);
        assertEquals(recharge.getString(R.string.pay_success), ShadowToast.getTextOfLatestToast());
        // Row 1 is the 300-diamond price, so the balance grows by exactly 300.
        assertEquals("当前余额：" + (before + 300) + "钻", balance());
    }
}
