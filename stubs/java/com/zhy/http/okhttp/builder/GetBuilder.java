// Stand-in for okhttputils (com.zhy.http.okhttp): GET with the params in the query string.
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;

public class GetBuilder extends OkHttpRequestBuilder<GetBuilder> {

    @Override
    public RequestCall build() {
        final String url = this.url;
        final Object tag = this.tag;
        final Map<String, String> params = this.params;
        return new RequestCall(new RequestCall.RequestFactory() {
            @Override
            public Request create() {
                HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
                // A null url throws only here, when the request is created, whereas okhttputils
                // throws already in build().
                if (parsed == null) {
                    throw new IllegalArgumentException("bad url: " + url);
                }
                HttpUrl.Builder urlBuilder = parsed.newBuilder();
                for (Map.Entry<String, String> e : params.entrySet()) {
                    urlBuilder.addQueryParameter(e.getKey(), e.getValue());
                }
                return new Request.Builder().url(urlBuilder.build()).tag(tag).get().build();
            }
        });
    }
}
