/*
 * Public entry point that wraps a PayClient and forwards setParams to it unchanged. startPay is
 * forwarded only once the client reports ready; otherwise the caller gets the init-params error
 * message.
 */
package sdk.pay;

import android.app.Activity;

import sdk.pay.callback.PayApi;
import sdk.pay.callback.PayCallback;
import sdk.pay.constant.PayExceptionType;
import sdk.pay.model.TokenParam;

/**
 * 支付接口类
 */

public class PayManager implements PayApi {
    /**
     * Every call is forwarded to this client; it is created once in the constructor and never
     * replaced.
     */
    private PayBase payDelegate;

    //参数初始化
    public PayManager(Activity activity, String clientCode, String businessCode, String secretKey, String businessSecret, String sandboxUrl, PayCallback callback, boolean isPreProduction) {
        payDelegate = new PayClient(activity, clientCode, businessCode, secretKey, businessSecret, sandboxUrl, callback, isPreProduction);
    }

    //参数初始化
    public PayManager(Activity activity, PayCallback callback, boolean isPreProduction) {
        // Passes null for all client, business and secret values and for the sandbox URL.
        this(activity, null, null, null, null, null, callback, isPreProduction);
    }

    @Override
    public void startPay(TokenParam tokenParam, int payMode) {
        // The ready flag is set by the client, not here, so startPay before that point only shows
        // the error message.
        if (payDelegate.isReady()) {
            payDelegate.startPay(tokenParam, payMode);
        } else {
            payDelegate.showMessage(PayExceptionType.INIT_PARAMS_ERROR.getMessage());
        }
    }

    @Override
    public void setParams(String... payParam) {
        payDelegate.setParams(payParam);
    }
}
