/*
 * Mutable static state shared across threads, written by PayClient and read by ErrorReporter.
 */
package sdk.pay.constant;

public final class PayGlobals {
    // 最近一次网关返回的 (已解密) 数据
    public static String cachedData;
    // 当前使用的网关地址, 日志上报用
    public static String gatewayUrl;

    private PayGlobals() {
    }
}
