/*
 * Shared names for the SDK's preferences file and keys, plus request and result codes exchanged
 * between the payment page and the caller.
 */
package sdk.pay.constant;

public final class PayConstant {
    public static final String PREFS_NAME = "sdk_pay";
    public static final String KEY_CACHE_COUNT = "cache_count";
    public static final String KEY_CACHE_STATE = "cache_state";
    public static final String KEY_CACHE_VALUE = "cache_value";
    public static final String KEY_CACHE_DATA = "cache_data";

    // 支付页以 startActivityForResult(REQUEST_CODE) 打开, 返回时结果为 RESULT_RETURN
    public static final int REQUEST_CODE = 100;
    public static final int RESULT_RETURN = 99;
    public static final String RESULT_OPEN = "open";

    private PayConstant() {
    }
}
