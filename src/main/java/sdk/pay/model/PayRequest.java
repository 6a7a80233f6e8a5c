/*
 * Pairs a payment link with the package name of the activity that created it; the link can be
 * replaced later, the caller cannot.
 */
package sdk.pay.model;

import android.app.Activity;

/**
 * 由支付页发起的一次跳转支付 (微信等)
 */
public class PayRequest {
    private String payUrl;
    private final String caller;

    public PayRequest(String payUrl, Activity activity) {
        this.payUrl = payUrl;
        this.caller = activity.getPackageName();
    }

    public void setPayUrl(String payUrl) {
        this.payUrl = payUrl;
    }

    public String getPayUrl() {
        return payUrl;
    }

    public String getCaller() {
        return caller;
    }
}
