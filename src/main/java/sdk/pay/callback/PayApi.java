/*
 * startPay's payMode is sent to the gateway as p9_paymethod.
 */
package sdk.pay.callback;

import sdk.pay.model.TokenParam;

/**
 * 支付入口: 先设置参数, 再发起支付
 */
public interface PayApi {
    void startPay(TokenParam tokenParam, int payMode);

    void setParams(String... payParam);
}
