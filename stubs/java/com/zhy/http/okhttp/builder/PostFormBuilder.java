// Stand-in for okhttputils (com.zhy.http.okhttp): POST of a form, multipart when files are added.
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PostFormBuilder extends OkHttpRequestBuilder<PostFormBuilder> {

    private final List<String[]> fileNames = new ArrayList<>();
    private final List<File> files = new ArrayList<>();

    /** name is the form field, filename the name the server sees. */
    public PostFormBuilder addFile(String name, String filename, File file) {
        fileNames.add(new String[]{name, filename});
        files.add(file);
        return this;
    }

    @Override
    public RequestCall build() {
        final String url = this.url;
        final Object tag = this.tag;
        final Map<String, String> params = this.params;
        return new RequestCall(new RequestCall.RequestFactory() {
            @Override
            public Request create() {
                // As in GetBuilder, a null url throws only when the request is created, whereas
                // okhttputils throws already in build().
                if (url == null) {
                    throw new IllegalArgumentException("url can not be null");
                }
                RequestBody body;
                if (files.isEmpty()) {
                    FormBody.Builder form = new FormBody.Builder();
                    for (Map.Entry<String, String> e : params.entrySet()) {
                        form.add(e.getKey(), e.getValue());
                    }
                    body = form.build();
                } else {
                    MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
                    for (Map.Entry<String, String> e : params.entrySet()) {
                        multipart.addFormDataPart(e.getKey(), e.getValue());
                    }
                    for (int i = 0; i < files.size(); i++) {
                        String filename = fileNames.get(i)[1];
                        String type = URLConnection.guessContentTypeFromName(filename);
                        multipart.addFormDataPart(fileNames.get(i)[0], filename, RequestBody.create(
                                MediaType.parse(type != null ? type : "application/octet-stream"), files.get(i)));
                    }
                    body = multipart.build();
                }
                return new Request.Builder().url(url).tag(tag).post(body).build();
            }
        });
    }
}
