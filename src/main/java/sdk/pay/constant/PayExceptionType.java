/*
 * User-facing messages for payment failures; each constant only carries its text, read through
 * getMessage and shown as is by PayClient.
 */
package sdk.pay.constant;

public enum PayExceptionType {
    INVALID_TOKEN("支付信息为空"),
    ENCRYPT_EXCEPTION("支付信息加密失败"),
    DECRYPT_EXCEPTION("支付信息解密失败"),
    DATA_EXCEPTION("支付数据异常"),
    INIT_PARAMS_ERROR("支付参数未初始化"),
    NETWORK_ERROR("网络异常, 请稍后重试");

    private final String message;

    PayExceptionType(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
