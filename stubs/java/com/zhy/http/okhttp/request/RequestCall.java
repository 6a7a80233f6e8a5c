// Stand-in for okhttputils (com.zhy.http.okhttp): a built request, run by execute on OkHttp's threads.
package com.zhy.http.okhttp.request;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class RequestCall {

    /** Builds the okhttp3 Request; may throw IllegalArgumentException for a bad url. */
    public interface RequestFactory {
        Request create();
    }

    private final RequestFactory factory;

    public RequestCall(RequestFactory factory) {
        this.factory = factory;
    }

    /**
     * Enqueues the request. A 2xx body goes to onResponse, anything else (bad url, network error,
     * other status) to onError, both on the main thread. Cancelled calls report nothing.
     */
    public void execute(final StringCallback callback) {
        final OkHttpUtils utils = OkHttpUtils.getInstance();
        Request request;
        try {
            request = factory.create();
        } catch (IllegalArgumentException e) {
            deliverError(utils, callback, null, e);
            return;
        }
        utils.getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(utils, callback, call, e);
            }

            @Override
            public void onResponse(final Call call, Response response) {
                try {
                    // A call cancelled by now reports nothing in this stub, unlike okhttputils,
                    // which sends a "Canceled!" IOException to onError.
                    if (call.isCanceled()) {
                        return;
                    }
                    if (!response.isSuccessful()) {
                        deliverError(utils, callback, call,
                                new IOException("request failed, response code is: " + response.code()));
                        return;
                    }
                    final String body = response.body().string();
                    utils.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null && !call.isCanceled()) {
                                // Only onResponse runs here, unlike the library, which also calls
                                // onBefore before enqueuing and onAfter after either result.
                                callback.onResponse(body, 0);
                            }
                        }
                    });
                } catch (IOException e) {
                    deliverError(utils, callback, call, e);
                } finally {
                    response.close();
                }
            }
        });
    }

    private static void deliverError(OkHttpUtils utils, final StringCallback callback, final Call call,
                                     final Exception e) {
        if (callback == null || (call != null && call.isCanceled())) {
            return;
        }
        utils.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (call == null || !call.isCanceled()) {
                    callback.onError(call, e, 0);
                }
            }
        });
    }
}
