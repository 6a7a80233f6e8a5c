/*
 * Shared base for the pay client. It holds the configuration, token parameters, processor, device
 * info, handler, listeners and preferences that subclasses drive through the abstract hooks. It
 * also supplies the common plumbing: cipher plus URL-safe Base64 encoding and decoding of
 * parameters, async GET through one process-wide OkHttp client, handler messaging, and UI-thread
 * delivery of messages, progress and dismiss events. The static initializer loads the native
 * library and builds the client and channel cache once for all instances. Subclasses must assign
 * handler before any send method is used, since nothing here creates it.
 */
package sdk.pay;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.pay.callback.DismissListener;
import sdk.pay.callback.PayApi;
import sdk.pay.callback.PayCallback;
import sdk.pay.callback.ProgressListener;
import sdk.pay.constant.PayConstant;
import sdk.pay.constant.PayExceptionType;
import sdk.pay.constant.PayGlobals;
import sdk.pay.model.ChannelInfo;
import sdk.pay.model.PayConfig;
import sdk.pay.model.TokenParam;
import sdk.pay.util.ChannelFetcher;
import sdk.pay.util.CryptoUtil;
import sdk.pay.util.DeviceInfo;
import sdk.pay.util.DeviceUtil;
import sdk.pay.util.ErrorReporter;
import sdk.pay.util.Logger;
import sdk.pay.util.StatsReporter;
import sdk.pay.util.ToastUtil;
import sdk.pay.util.validator.AppIdValidator;
import sdk.pay.util.validator.CodeValidator;
import sdk.pay.util.validator.KeyValidator;
import sdk.pay.util.validator.SystemValidator;
import sdk.pay.util.validator.VectorValidator;

public abstract class PayBase implements PayApi {
    /**
     * Set only through setReady; PayManager reads it through isReady and refuses startPay until it
     * is true.
     */
    private boolean ready;
    Activity activity;
    private PayCallback callback;
    PayConfig config;
    TokenParam tokenParam;
    PayProcessor processor;
    DeviceInfo deviceInfo;
    HandlerThread handlerThread;
    StatsReporter reporter;
    /**
     * Never assigned in this class; sendEmptyMessage, sendMessageWithArg and sendDelayedMessage
     * throw NullPointerException until a subclass sets it.
     */
    Handler handler;
    ProgressListener eventListener;
    DismissListener dismissListener;
    SharedPreferences prefs;
    boolean debugMode;
    /**
     * One client for every instance, with 30-second connect and read timeouts, so connection
     * pooling is shared across all requests.
     */
    static private OkHttpClient httpClient;
    /**
     * Static, so channel entries put here by one instance are visible to every other instance in
     * the process.
     */
    static HashMap<String, ChannelInfo> cache;

    static {
        // Runs once on first use of the class; a missing native library raises
        // UnsatisfiedLinkError here, before any instance exists.
        System.loadLibrary("pay_native-lib");
        httpClient = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
        cache = new HashMap<>();
    }

    /**
     * The callback may be null: showMessage checks it before use. A null activity is rejected at
     * once, because every later step needs it.
     */
    PayBase(Activity activity, PayCallback callback, boolean debugMode) {
        if (activity == null) {
            throw new RuntimeException("construction param is error");
        }
        this.config = new PayConfig();
        this.activity = activity;
        this.callback = callback;
        this.debugMode = debugMode;
        this.reporter = new StatsReporter(this.activity);
        this.deviceInfo = new DeviceInfo(this.activity);
        // deviceInfo must exist before loadChannelName, because the channel listener writes the
        // channel name into it.
        this.deviceInfo.getInfo().setPlatform("Android");
        String uuid = DeviceUtil.getDeviceId(this.activity);
        this.deviceInfo.getInfo().setDeviceId(uuid);
        loadChannelName();
        // The processor receives the same config object, so later key, vector or sandbox changes
        // made through config are seen by it too.
        this.processor = new PayProcessor(this.activity, this.callback, this.config);
        this.prefs = activity.getSharedPreferences(PayConstant.PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void loadChannelName() {
        // The listener writes the fetched channel name into the shared device info whenever the
        // fetcher reports it.
        ChannelFetcher.ChannelListener listener = new ChannelFetcher.ChannelListener() {
            @Override
            public void onChannelName(final String cName) {
                deviceInfo.getInfo().setChannelName(cName);
                Logger.debug("cName=" + cName);
            }
        };
        new ChannelFetcher().fetch(listener);
    }

    /*
    加密方法
     */
    String encryptParam(String TAG, String param) {
        // Returns null in three cases: empty input, a null cipher result, or a failed URL
        // encoding. Each case also shows a user message.
        String info = null;
        if (TextUtils.isEmpty(param)) {
            Logger.info(TAG + " encrypt info = null");
            showMessage(PayExceptionType.INVALID_TOKEN.getMessage());
        } else {
            //加密
            byte[] result = CryptoUtil.encrypt(param, config.getKey(), config.getVector());
            if (result == null) {
                showMessage(PayExceptionType.ENCRYPT_EXCEPTION.getMessage());
            } else {
                // DEFAULT Base64 inserts line breaks, so these are stripped, and + / = are mapped
                // to - _ ~. For example "ab+c/d==" becomes "ab-c_d~~", which URLEncoder then turns
                // into "ab-c_d%7E%7E".
                String encoded = Base64.encodeToString(result, Base64.DEFAULT).replace("+", "-").replace("/", "_").replace("=", "~").replace("\r", "").replace("\n", "");
                try {
                    info = URLEncoder.encode(encoded, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Logger.error(TAG + " UnsupportedEncodingException = " + e.getMessage());
                    showMessage(PayExceptionType.DATA_EXCEPTION.getMessage());
                    e.printStackTrace();
                    ErrorReporter.getInstance().report(TAG + " UnsupportedEncodingException e = " + e.getMessage());
                }
            }
        }
        return info;
    }

    public void reset() {
        // Returns the instance to a pre-configuration state: config is cleared and the token
        // parameters are replaced with a fresh, empty object.
        config.clear();
        tokenParam = new TokenParam();
    }

    public void setSandbox(boolean sandbox) {
        config.setSandbox(sandbox);
    }

    public boolean isSandbox() {
        return config.isSandbox();
    }

    void sendEmptyMessage(int type) {
        handler.sendEmptyMessage(type);
    }

    void sendMessageWithArg(int type, int arg) {
        // arg1 carries the value, so the handler must read msg.arg1 alongside msg.what.
        Message msg = new Message();
        msg.arg1 = arg;
        msg.what = type;
        handler.sendMessage(msg);
    }

    void sendDelayedMessage(int type, long delay) {
        // The delay is in milliseconds, as Handler.sendEmptyMessageDelayed expects.
        handler.sendEmptyMessageDelayed(type, delay);
    }

    abstract void handleError(int type, String response);

    void asyncGet(final String TAG, String url, final HttpCallback callback) {
        // Callbacks run on an OkHttp worker thread, not the UI thread. onResponse receives every
        // completed exchange, including non-2xx statuses. onError fires only on IOException, such
        // as a network failure or a timeout.
        Request request = new Request.Builder().url(url).build();
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.debug(TAG + " onFailure IOException = " + e.getMessage());
                if (callback != null) {
                    // A null callback means the request is sent but its outcome is only logged.
                    callback.onError();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Logger.debug(TAG + " onResponse code = " + response.code());
                if (callback != null) {
                    callback.onResponse(call, response);
                }
                if (response.body() != null) {
                    if (!response.isSuccessful()) {
                        Logger.debug(TAG + " response body = null");
                    }
                } else {
                    Logger.debug(TAG + " onResponse failure");
                }
            }
        });
    }

    abstract void onResult(final String result, boolean isSandbox);

    abstract void onStateChange(boolean isOk);

    boolean isJsonObject(String json) {
        boolean result = false;
        // Empty or null input returns false without reporting. Only text that is non-empty but
        // fails to parse as a JSONObject is logged and sent to the error reporter.
        if (!TextUtils.isEmpty(json)) {
            try {
                new JSONObject(json);
                result = true;
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.error("isJson JSONException = " + e.getMessage());
                ErrorReporter.getInstance().report("isJson JSONException = " + e.getMessage());
            }
        }
        return result;
    }

    boolean isJsonArray(String json) {
        boolean result = false;
        // Same contract as isJsonObject, but the text must parse as a JSONArray.
        if (!TextUtils.isEmpty(json)) {
            try {
                new JSONArray(json);
                result = true;
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.error("isJsonArray JSONException = " + e.getMessage());
                ErrorReporter.getInstance().report("isJson JSONException = " + e.getMessage());
            }
        }
        return result;
    }

    String decryptParam(String TAG, String param) throws UnsupportedEncodingException {
        String info = null;
        // Reverses encryptParam's character mapping (- _ ~ back to + / =) but does no
        // percent-decoding itself. A null param throws NullPointerException here, before the empty
        // check.
        param = param.replace("-", "+").replace("_", "/").replace("~", "=");
        if (TextUtils.isEmpty(param)) {
            Logger.log(TAG + " onResponse msg = null");
            showMessage(PayExceptionType.INVALID_TOKEN.getMessage());
        } else {
            Logger.log(TAG + " onResponse msg = " + param);
            // Base64.decode throws IllegalArgumentException on malformed input. A null cipher
            // result returns null with a user message.
            byte[] msgContent = Base64.decode(param, Base64.DEFAULT);
            byte[] dr = CryptoUtil.decrypt(msgContent, config.getKey(), config.getVector());
            if (dr == null) {
                Logger.log(TAG + " decryptResult exception");
                showMessage(PayExceptionType.DECRYPT_EXCEPTION.getMessage());
            } else {
                // UTF-8 is always available, but the declared UnsupportedEncodingException passes
                // straight to the caller.
                info = new String(dr, "UTF-8");
            }
        }
        return info;
    }

    abstract void onUrl(String url);

    abstract void onMessage(String message);

    boolean areNotEmpty(String... values) {
        // Returns false on the first null or empty value and true otherwise. For example ("a", "")
        // gives false, and a call with no arguments gives true.
        boolean result = false;
        for (String field : values) {
            if (TextUtils.isEmpty(field)) {
                return result;
            }
        }
        return true;
    }

    void clearPrefs() {
        // Clears the in-memory copy and all four persisted cache keys together, so the two never
        // disagree. apply() writes to disk asynchronously.
        PayGlobals.cachedData = null;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PayConstant.KEY_CACHE_COUNT, 0);
        editor.putInt(PayConstant.KEY_CACHE_STATE, 0);
        editor.putString(PayConstant.KEY_CACHE_VALUE, null);
        editor.putString(PayConstant.KEY_CACHE_DATA, null);
        editor.apply();
    }

    abstract void onError(int code);

    abstract void onFinish();

    void notifyEvent(final int event) {
        if (eventListener != null) {
            // Listener callbacks are posted to the UI thread, so notifyEvent may be called from
            // the network or handler threads. A null listener skips the event.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    eventListener.onProgress(event);
                }
            });
        }
    }

    interface HttpCallback {
        /**
         * An IOException thrown here propagates out of asyncGet's OkHttp onResponse.
         */
        void onResponse(Call call, Response response) throws IOException;

        void onError();
    }

    abstract void onCallbackUrl(String callbackUrl);

    abstract void onClear(boolean clear);

    void notifyDismiss() {
        if (dismissListener != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissListener.onDismiss();
                }
            });
        }
    }

    abstract void onCancel();

    abstract void onStart();

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    abstract void onStep(int type);

    abstract void onData(String msg);

    /*
      页面提示信息回调
   */
    protected void showMessage(final String msg) {
        // With no callback, the toast is skipped as well, so the user sees nothing. Both the
        // callback and the toast run on the UI thread.
        if (this.callback != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onMessage(msg);
                    ToastUtil.show(activity, msg);
                }
            });
        }
    }

    /*
          校验支付参数
           */
    boolean validateParams(String... payParam) {
        boolean validateParam = true;
        // Expected order is appid, key, vector, system, code; fewer than five values is a
        // programming error and throws, while extra values are ignored.
        if (payParam.length < 5) {
            throw new RuntimeException("payParam length under 5");
        }
        boolean isAppidValid = AppIdValidator.isValid(payParam[0]);
        boolean isKeyValid = KeyValidator.isValid(payParam[1]);
        boolean isVectorValid = VectorValidator.isValid(payParam[2]);
        boolean isSystemValid = SystemValidator.isValid(payParam[3]);
        boolean isCodeValid = CodeValidator.isValid(payParam[4]);

        StringBuffer errorMsg = new StringBuffer();
        // Every failing check adds its text, so one message lists all problems. For example, a bad
        // key and a bad code produce "key is error code is error".
        if (!isAppidValid) {
            errorMsg.append("appid is error ");
        }
        if (!isKeyValid) {
            errorMsg.append("key is error ");
        }
        if (!isVectorValid) {
            errorMsg.append("vector is error ");
        }
        if (!isSystemValid) {
            errorMsg.append("system is error ");
        }
        if (!isCodeValid) {
            errorMsg.append("code is error");
        }
        if (!isAppidValid || !isKeyValid || !isVectorValid || !isSystemValid || !isCodeValid) {
            showMessage(errorMsg.toString());
            Logger.warn(errorMsg.toString());
            validateParam = false;
        }
        return validateParam;
    }

    abstract void onLoading(boolean showLoading);

    public boolean isReady() {
        return ready;
    }
}
