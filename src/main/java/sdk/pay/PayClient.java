/*
 * Runs one payment. setParams validates and stores the merchant parameters, and startPay checks
 * the order, then either reopens a cached page for the same app, order and mode or starts a worker
 * thread that asks the gateway for a page. requestToken encrypts the order and device query,
 * builds the signed /api/token URL and fetches it asynchronously. onData parses the decrypted
 * reply, caches the channel and passes the URL to onUrl, which records it in prefs and opens it.
 * Every ending path (onUrl, onError, onCancel) dismisses progress and calls onFinish, which quits
 * the worker; tokenParam, cache, config, prefs and the handler are inherited fields.
 */
package sdk.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.Response;
import sdk.pay.callback.PayCallback;
import sdk.pay.constant.PayConstant;
import sdk.pay.constant.PayExceptionType;
import sdk.pay.constant.PayGlobals;
import sdk.pay.model.ChannelInfo;
import sdk.pay.model.TokenParam;
import sdk.pay.util.ErrorReporter;
import sdk.pay.util.Logger;
import sdk.pay.utils.PaySigner;

/**
 * 支付流程: 校验参数 → 加密订单参数向网关 /api/token 申请支付页 → 解密回复 → 打开支付页
 */
final class PayClient extends PayBase {
    private static final String TAG = "PayClient";
    // 流程步骤 (ProgressListener 收到的事件)
    static final int STEP_START = 1;
    /**
     * STEP_TOKEN is also the Message.what that makes the worker thread call requestToken, with the
     * pay mode in arg1.
     */
    static final int STEP_TOKEN = 2;
    /**
     * Reported by onUrl just before the page is opened, whether it came from the cache or the
     * network.
     */
    static final int STEP_OPEN = 3;

    private final PayCallback payCallback;
    private final String clientCode;
    private final String businessCode;
    /**
     * When non-null, requestToken appends a sign over the encrypted params, this key and
     * businessSecret, or nothing in its place when that is null.
     */
    private final String secretKey;
    private final String businessSecret;
    /**
     * Set by startPay and read later on the worker and network threads by cacheKey and onData.
     */
    private int payMode;

    /**
     * The sandbox URL matters only while config's sandbox flag is on; otherwise
     * PayConfig.getGatewayUrl uses the native address.
     */
    PayClient(Activity activity, String clientCode, String businessCode, String secretKey, String businessSecret,
              String sandboxUrl, PayCallback callback, boolean isPreProduction) {
        super(activity, callback, isPreProduction);
        this.payCallback = callback;
        this.clientCode = clientCode;
        this.businessCode = businessCode;
        this.secretKey = secretKey;
        this.businessSecret = businessSecret;
        config.setSandboxUrl(sandboxUrl);
        setSandbox(isPreProduction);
    }

    @Override
    public void setParams(String... payParam) {
        // validateParams alone decides the ready state; invalid parameters leave config untouched
        // but still report not ready.
        boolean valid = validateParams(payParam);
        if (valid) {
            // 换了商户应用: 上一个应用缓存的支付页作废
            onClear(config.getAppId() != null && !config.getAppId().equals(payParam[0]));
            // PayConfig.set reads indexes 0 to 4 positionally.
            config.set(payParam);
        }
        onStateChange(valid);
    }

    /**
     * An invalid order only shows a message and returns; the callback gets no result.
     */
    @Override
    public void startPay(TokenParam tokenParam, int payMode) {
        if (tokenParam == null || !areNotEmpty(tokenParam.getP1_usercode(), tokenParam.getP2_order(), tokenParam.getP3_money(), tokenParam.getP7_sign())) {
            showMessage(PayExceptionType.DATA_EXCEPTION.getMessage());
            return;
        }
        this.tokenParam = tokenParam;
        this.payMode = payMode;
        // A page already opened for this app, order and mode is reopened at once, with no worker
        // thread and no network call.
        ChannelInfo opened = cache.get(cacheKey());
        if (opened != null) {
            onUrl(opened.getUrl());
            return;
        }
        // onStart creates the worker thread and its handler before the step message is sent.
        onStart();
        sendMessageWithArg(STEP_TOKEN, payMode);
    }

    /**
     * Example: app id A1, order 42 and mode 3 give "A1/42/3".
     */
    private String cacheKey() {
        return config.getAppId() + "/" + tokenParam.getP2_order() + "/" + payMode;
    }

    /**
     * Runs on the worker thread. The plain text is the order query, then p9_paymethod, then the
     * device query, which brings its own leading '&'; a null encryption result ends the payment
     * with error -2.
     */
    private void requestToken(int mode) {
        String info = encryptParam(TAG, tokenParam.toQuery() + "&p9_paymethod=" + mode + deviceInfo.getInfo().toQuery());
        if (info == null) {
            onError(-2);
            return;
        }
        String url;
        try {
            // appid and code are URL-encoded; system is appended as it is, and params exactly as
            // encryptParam returned it.
            url = config.getGatewayUrl() + "/api/token?appid=" + URLEncoder.encode(config.getAppId(), "UTF-8")
                    + "&system=" + config.getSystem() + "&code=" + URLEncoder.encode(config.getCode(), "UTF-8") + "&params=" + info;
            // Both codes must be present for either one to be sent.
            if (clientCode != null && businessCode != null) {
                url += "&client_code=" + URLEncoder.encode(clientCode, "UTF-8") + "&business_code=" + URLEncoder.encode(businessCode, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            handleError(-2, null);
            return;
        }
        if (secretKey != null) {
            // Example: info X, key K and no business secret sign the string "XK".
            url += "&sign=" + PaySigner.sign(info + secretKey + (businessSecret == null ? "" : businessSecret));
        }
        // Recorded for ErrorReporter, which sends nothing until a gateway URL is set here.
        PayGlobals.gatewayUrl = config.getGatewayUrl();
        asyncGet(TAG, url, new HttpCallback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // An OkHttp body can be read only once, so it is read before the status check and
                // reused as the error text.
                String body = response.body() == null ? null : response.body().string();
                if (!response.isSuccessful()) {
                    // A failed HTTP status shows the body, or the network message when it is
                    // empty, and uses the status code as the error code.
                    handleError(response.code(), body);
                } else {
                    // A missing body is decrypted as an empty string; a null result becomes error
                    // -3 in onData.
                    onData(decryptParam(TAG, body == null ? "" : body.trim()));
                }
            }

            @Override
            public void onError() {
                // A transport failure is error -1 with the generic network message.
                handleError(-1, null);
            }
        });
    }

    // 网关回复 (已解密): {"code":0,"url":支付页,"channel":渠道名} 或 {"code":非0,"msg":原因}
    @Override
    void onData(String msg) {
        // A null message, as from a failed decrypt, ends with error -3 before anything is stored.
        if (msg == null) {
            onError(-3);
            return;
        }
        // Stored before parsing, for every reply including error replies; onCallbackUrl later
        // copies it into prefs.
        PayGlobals.cachedData = msg;
        try {
            JSONObject json = new JSONObject(msg);
            // A missing code counts as -1, so only an explicit 0 succeeds; otherwise the gateway's
            // code and msg become the error.
            if (json.optInt("code", -1) != 0) {
                handleError(json.optInt("code", -1), json.optString("msg"));
            } else if (activity.isFinishing()) {
                onCancel();
            } else {
                // getString throws when url is absent, which lands in the catch as bad data (-3).
                String url = json.getString("url");
                ChannelInfo channel = new ChannelInfo(payMode, json.optString("channel"), url);
                Logger.info(TAG + " channel " + channel);
                cache.put(cacheKey(), channel);
                onUrl(url);
            }
        } catch (JSONException e) {
            // Malformed JSON both shows the data-exception message and ends with error -3.
            showMessage(PayExceptionType.DATA_EXCEPTION.getMessage());
            onError(-3);
        }
    }

    /**
     * Shows the server's text when there is any, else the generic network message, then ends the
     * payment with the given code.
     */
    @Override
    void handleError(int type, String response) {
        showMessage(TextUtils.isEmpty(response) ? PayExceptionType.NETWORK_ERROR.getMessage() : response);
        onError(type);
    }

    /**
     * Used for cached and fresh pages alike. The open is posted to the UI thread unless already on
     * it, while progress is dismissed and the worker quits right here.
     */
    @Override
    void onUrl(final String url) {
        onCallbackUrl(url);
        onStep(STEP_OPEN);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                processor.open(url, true);
            }
        });
        onLoading(false);
        onFinish();
    }

    // 记下交给支付页的地址, 直到 onClear
    @Override
    void onCallbackUrl(String callbackUrl) {
        // Each call raises the stored count by one, sets state 1 and overwrites the URL and the
        // last reply; a cached reopen counts too.
        prefs.edit().putInt(PayConstant.KEY_CACHE_COUNT, prefs.getInt(PayConstant.KEY_CACHE_COUNT, 0) + 1)
                .putInt(PayConstant.KEY_CACHE_STATE, 1)
                .putString(PayConstant.KEY_CACHE_VALUE, callbackUrl)
                .putString(PayConstant.KEY_CACHE_DATA, PayGlobals.cachedData).apply();
    }

    /**
     * Only "error:<code>" and "cancel" come through here; they are logged and, when a callback
     * exists, delivered on the UI thread.
     */
    @Override
    void onResult(final String result, boolean isSandbox) {
        Logger.info(TAG + " result " + result + (isSandbox ? " (sandbox)" : ""));
        if (payCallback != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    payCallback.onPayResult(result);
                }
            });
        }
    }

    /**
     * Only logs and forwards to setReady; invalid input does not reset config.
     */
    @Override
    void onStateChange(boolean isOk) {
        Logger.debug(TAG + " params " + (isOk ? "ready" : "invalid"));
        setReady(isOk);
    }

    @Override
    void onMessage(String message) {
        showMessage(message);
    }

    /**
     * Codes: -1 transport, -2 encryption or encoding, -3 bad or missing reply, otherwise the HTTP
     * status or gateway code. The report reaches the gateway only once a gateway URL is known.
     */
    @Override
    void onError(int code) {
        ErrorReporter.getInstance().report(TAG + " pay error " + code);
        onLoading(false);
        onResult("error:" + code, isSandbox());
        onFinish();
    }

    /**
     * quitSafely lets messages already due run before the looper stops; handlerThread is null
     * until the first onStart.
     */
    @Override
    void onFinish() {
        if (handlerThread != null) {
            handlerThread.quitSafely();
        }
    }

    /**
     * With false, as when the app id is unchanged, both the prefs record and the page cache are
     * kept.
     */
    @Override
    void onClear(boolean clear) {
        if (clear) {
            clearPrefs();
            cache.clear();
        }
    }

    /**
     * Same ending as onError without a report: dismiss progress, deliver "cancel", quit the
     * worker.
     */
    @Override
    void onCancel() {
        onLoading(false);
        onResult("cancel", isSandbox());
        onFinish();
    }

    // 每次支付一个工作线程, 流程结束 (onFinish) 即退出
    @Override
    void onStart() {
        handlerThread = new HandlerThread("pay-client");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Every message is reported as a step first; only STEP_TOKEN also does work.
                onStep(msg.what);
                if (msg.what == STEP_TOKEN) {
                    requestToken(msg.arg1);
                }
            }
        };
        onLoading(true);
    }

    @Override
    void onStep(int type) {
        notifyEvent(type);
    }

    /**
     * true reports STEP_START; false dismisses progress, and onUrl, onError and onCancel all send
     * false.
     */
    @Override
    void onLoading(boolean showLoading) {
        if (showLoading) {
            notifyEvent(STEP_START);
        } else {
            notifyDismiss();
        }
    }
}
