package sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.obnovan.host.AppHost;
import com.obnovan.host.server.PayRoutes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import sdk.pay.callback.PayCallback;
import sdk.pay.model.TokenParam;
import sdk.pay.util.CryptoUtil;
import sdk.pay.utils.PaySigner;

@RunWith(RobolectricTestRunner.class)
public class PayBaseTest {

    /**
     * Taken from PayRoutes so the client and the gateway share one key and vector.
     */
    private static final String KEY = PayRoutes.APP_KEY, VECTOR = PayRoutes.APP_VECTOR;
    private final List<String> messages = new ArrayList<>();
    private final List<String> results = new ArrayList<>();
    private final PayCallback callback = new PayCallback() {
        @Override
        public void onPayResult(String result) {
            results.add(result);
        }

        @Override
        public void onMessage(String message) {
            messages.add(message);
        }
    };
    private Activity activity;

    @Before
    public void setUp() {
        AppHost.signIn("13800000001", "123456");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Builds a PayClient with the flag true and the other arguments null, then sets the params. It
     * settles so that any validation message reaches the callback before isReady is read.
     */
    private PayClient client(String... params) {
        PayClient client = new PayClient(activity, null, null, null, null, null, callback, true);
        client.setParams(params);
        AppHost.settle();
        return client;
    }

    @Test
    public void parameterValidationRefusesBadParamsWithTheirMessage() {
        PayManager pay = new PayManager(activity, callback, true);
        pay.setParams("", KEY, VECTOR, "jft", PayRoutes.COMPANY_CODE);
        AppHost.settle();
        // An empty appid gives this message, trailing space included, both to the callback and as
        // a toast.
        assertEquals("appid is error ", messages.get(0));
        assertEquals("appid is error ", ShadowToast.getTextOfLatestToast());
        // startPay after refused params reports, as the next message, that the payment parameters
        // are not initialised.
        pay.startPay(new TokenParam(), 3);
        AppHost.settle();
        assertEquals("支付参数未初始化", messages.get(1));

        assertFalse(client(PayRoutes.APP_ID, "short", "0123456789abcde", "JFT", "#").isReady());
        // A 5-char key, a 15-char vector, an upper-case system and code # each fail. They are
        // joined into one message in the order key, vector, system, code.
        assertEquals("key is error vector is error system is error code is error", messages.get(2));
        // A bad merchant code alone stops the payment too.
        assertFalse(client(PayRoutes.APP_ID, KEY, VECTOR, "jft", "#").isReady());
        assertEquals("code is error", messages.get(3));
        assertTrue(client(PayRoutes.APP_ID, KEY, VECTOR, "jft", PayRoutes.COMPANY_CODE).isReady());
        // The accepted params added no message.
        assertEquals(4, messages.size());
    }

    @Test
    public void theGatewayChecksTheOrderSignature() throws Exception {
        // Pins PaySigner.sign to a fixed lower-case hex digest for a known input.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", PaySigner.sign("abc"));
        PayManager pay = new PayManager(activity, callback, true);
        pay.setParams(PayRoutes.APP_ID, KEY, VECTOR, "jft", PayRoutes.COMPANY_CODE);
        TokenParam order = new TokenParam();
        order.setP1_usercode(PayRoutes.COMPANY_CODE);
        order.setP2_order("20180601000001");
        order.setP3_money("6");
        order.setP4_returnurl("https://app.vendor.example/pay/return");
        order.setP5_notifyurl("https://app.vendor.example/pay/api/notify");
        order.setP6_ordertime("20180601120000");
        // The signed text is fields p1 to p6 joined by &, with COMPANY_KEY appended without a
        // separator.
        order.setP7_sign(PaySigner.sign(PayRoutes.COMPANY_CODE + "&20180601000001&6&https://app.vendor.example/pay/return&"
                + "https://app.vendor.example/pay/api/notify&20180601120000" + PayRoutes.COMPANY_KEY));
        pay.startPay(order, 3);
        // The gateway answers over HTTP, so this polls for up to 10 s instead of settling once.
        AppHost.settleUntil(() -> results.size() == 1, 10000);
        // Signed right: the gateway goes on to look the order up.
        assertEquals("订单不存在", messages.get(0));
        assertEquals("error:1004", results.get(0));

        // Changing the amount without signing again leaves the kept p7_sign stale. The expected
        // answer is 签名错误 (wrong signature) with error:1001.
        order.setP3_money("600");
        pay.startPay(order, 3);
        AppHost.settleUntil(() -> results.size() == 2, 10000);
        assertEquals("签名错误", messages.get(1));
        assertEquals("error:1001", results.get(1));
    }

    @Test
    public void aesRoundTrip() throws Exception {
        byte[] sealed = CryptoUtil.encrypt("p2_order=1&p3_money=6", KEY, VECTOR);
        assertEquals("p2_order=1&p3_money=6", new String(CryptoUtil.decrypt(sealed, KEY, VECTOR), "UTF-8"));
        // ISO-8859-1 maps every byte to one char, so no decoding failure can hide the plain text.
        assertFalse(new String(sealed, "ISO-8859-1").contains("p3_money"));
        // A wrong key gives null instead of garbage or an exception. Below, a 5-char key makes
        // encrypt give null too.
        assertNull(CryptoUtil.decrypt(sealed, "another-key-0123", VECTOR));
        assertNull(CryptoUtil.encrypt("x", "short", VECTOR));

        // The SDK's wire form (Base64 with -_~, URL-encoded) comes back the same.
        PayClient client = client(PayRoutes.APP_ID, KEY, VECTOR, "jft", PayRoutes.COMPANY_CODE);
        // The text holds +, / and = as well as Chinese, so it tests both the Base64 substitutions
        // and the URL encoding.
        String text = "p14_customname=小花鼠&p18_product=钻石?+/=";
        String wire = client.encryptParam("test", text);
        assertFalse(wire.contains("+") || wire.contains("/") || wire.contains("="));
        // The wire form is URL-decoded once before decryptParam gets it.
        assertEquals(text, client.decryptParam("test", URLDecoder.decode(wire, "UTF-8")));
    }
}
