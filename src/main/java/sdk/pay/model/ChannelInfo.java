/*
 * Immutable record of an opened channel; only the URL is read back, and toString joins mode and
 * name, so mode 2 and name abc give "2:abc".
 */
package sdk.pay.model;

/**
 * 网关为一笔订单开出的支付渠道 (方式, 名称, 支付页), 同一订单同一方式再次支付时直接复用
 */
public class ChannelInfo {
    private final int payMode;
    private final String name;
    private final String url;

    public ChannelInfo(int payMode, String name, String url) {
        this.payMode = payMode;
        this.name = name;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return payMode + ":" + name;
    }
}
