// Stand-in for okhttputils (com.zhy.http.okhttp): callback receiving the response body as a String.
package com.zhy.http.okhttp.callback;

import okhttp3.Call;

/**
 * Both methods run on the main thread. id is the request id, always 0 here.
 */
public abstract class StringCallback {

    /**
     * This stub has no onBefore, onAfter or inProgress hooks, unlike the library's Callback.
     */
    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(String response, int id);
}
