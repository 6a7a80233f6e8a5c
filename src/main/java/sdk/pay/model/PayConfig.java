/*
 * Holds the merchant parameters and picks the gateway base URL: in sandbox mode a supplied sandbox
 * URL wins, otherwise a native method returns the address for the current mode.
 */
package sdk.pay.model;

/**
 * 商户参数 (setParams 传入) 与网关地址; 网关地址由 pay_native-lib 提供
 */
public class PayConfig {
    private String appId;
    private String key;
    private String vector;
    private String system;
    private String code;
    private boolean sandbox;
    private String sandboxUrl;

    // 网关根地址: sandbox 为预发布环境
    private static native String nativeGatewayUrl(boolean sandbox);

    /** appId, aesKey, aesVector, system, code */
    public void set(String... params) {
        // The array length is not checked here; fewer than five values throws
        // ArrayIndexOutOfBoundsException.
        appId = params[0];
        key = params[1];
        vector = params[2];
        system = params[3];
        code = params[4];
    }

    public String getAppId() {
        return appId;
    }

    public String getKey() {
        return key;
    }

    public String getVector() {
        return vector;
    }

    public String getSystem() {
        return system;
    }

    public String getCode() {
        return code;
    }

    /**
     * Resets the merchant values only; the sandbox flag and sandbox URL stay.
     */
    public void clear() {
        appId = key = vector = system = code = null;
    }

    public void setSandbox(boolean sandbox) {
        this.sandbox = sandbox;
    }

    public boolean isSandbox() {
        return sandbox;
    }

    public void setSandboxUrl(String sandboxUrl) {
        this.sandboxUrl = sandboxUrl;
    }

    public String getGatewayUrl() {
        return sandbox && sandboxUrl != null ? sandboxUrl : nativeGatewayUrl(sandbox);
    }
}
