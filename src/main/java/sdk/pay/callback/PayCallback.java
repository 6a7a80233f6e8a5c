/*
 * Callbacks for the end of each payment flow; only onPayResult must be implemented, onMessage
 * defaults to logging.
 */
package sdk.pay.callback;

import sdk.pay.util.Logger;

/**
 * 支付结果回调
 */
public interface PayCallback {
    // 支付流程结束: 支付页已打开 (PayConstant.RESULT_OPEN), 或 "error:<code>" / "cancel"
    void onPayResult(String result);

    // 提示信息 (SDK 同时会 Toast 出来)
    default void onMessage(String message) {
        Logger.info("onMessage " + message);
    }
}
