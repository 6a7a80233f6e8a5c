package sdk.pay.share;

public final class ShareCallbacks {

    // 跳转到外部应用 (微信 / QQ) 结束
    public interface ShareListener {
        void onFinished();
    }

    private ShareCallbacks() {
    }
}
