/*
 * Sends log lines to the gateway without waiting: report logs locally and then sends as an error,
 * while send, also used by StatsReporter, builds a GET and enqueues it on one shared OkHttpClient.
 * Failures are only logged at debug level and never reach the caller.
 */
package sdk.pay.util;

import java.io.IOException;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import sdk.pay.constant.PayGlobals;

/**
 * 把 SDK 的异常 (以及 StatsReporter 的统计) 发往当前网关的 /api/log, 不等回复
 */
public final class ErrorReporter {
    private static final ErrorReporter INSTANCE = new ErrorReporter();
    private static final OkHttpClient client = new OkHttpClient();

    private ErrorReporter() {
    }

    public static ErrorReporter getInstance() {
        return INSTANCE;
    }

    public void report(String message) {
        Logger.error(message);
        send("error", "sdk", message);
    }

    static void send(String type, String source, String text) {
        String gateway = PayGlobals.gatewayUrl;
        if (gateway == null) {
            // Until PayClient records a gateway URL, messages are only logged locally.
            return;
        }
        try {
            String url = gateway + "/api/log?type=" + type + "&source=" + URLEncoder.encode(source, "UTF-8")
                    + "&text=" + URLEncoder.encode(String.valueOf(text), "UTF-8");
            client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.debug("log upload failed " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // Closed unread so its connection is released.
                    response.close();
                }
            });
        } catch (Exception e) {
            Logger.debug("log upload " + e.getMessage());
        }
    }
}
