/*
 * Small replacement for an HTTP helper library that is not served, written over OkHttp 3.
 * FormRequest gathers a GET or POST request (form fields, optional multipart files) and sends it.
 */
package com.belribex.anycam;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class FormRequest {

    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

    private final OkHttpClient client;
    private final String method;
    private final Map<String, String> params = new LinkedHashMap<>();
    private final List<FilePart> files = new ArrayList<>();
    private String url;

    FormRequest(OkHttpClient client, String method) {
        this.client = client;
        this.method = method;
    }

    public FormRequest url(String url) {
        this.url = url;
        return this;
    }

    /**
     * Form fields of a POST, query parameters of a GET. Null adds nothing.
     */
    public FormRequest params(Map<String, String> params) {
        if (params != null) {
            this.params.putAll(params);
        }
        return this;
    }

    /**
     * Any file turns a POST into multipart/form-data, with the params as text parts.
     */
    public FormRequest addFile(String field, String fileName, File file) {
        this.files.add(new FilePart(field, fileName, file));
        return this;
    }

    public FormRequest build() {
        return this;
    }

    /**
     * Sends the request on OkHttp's threads; the callback hears the outcome on the main thread.
     * A URL OkHttp cannot parse is reported to the callback as an IOException.
     */
    public void requestString(final HttpCallback callback) {
        callback.start();
        Request request;
        try {
            request = toRequest();
        } catch (IllegalArgumentException e) {
            callback.fail(new IOException("Bad request: " + this.url, e));
            return;
        }
        this.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.fail(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    callback.deliver(response);
                } catch (IOException e) {
                    callback.fail(e);
                } finally {
                    response.close();
                }
            }
        });
    }

    private Request toRequest() {
        if (this.url == null) {
            throw new IllegalArgumentException("no url");
        }
        if ("GET".equals(this.method)) {
            HttpUrl parsed = HttpUrl.parse(this.url);
            if (parsed == null) {
                throw new IllegalArgumentException("unexpected url: " + this.url);
            }
            HttpUrl.Builder urlBuilder = parsed.newBuilder();
            for (Map.Entry<String, String> param : this.params.entrySet()) {
                urlBuilder.addQueryParameter(param.getKey(), param.getValue());
            }
            return new Request.Builder().url(urlBuilder.build()).get().build();
        }
        RequestBody body;
        if (this.files.isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> param : this.params.entrySet()) {
                form.add(param.getKey(), param.getValue() == null ? "" : param.getValue());
            }
            body = form.build();
        } else {
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> param : this.params.entrySet()) {
                multipart.addFormDataPart(param.getKey(), param.getValue() == null ? "" : param.getValue());
            }
            for (FilePart part : this.files) {
                multipart.addFormDataPart(part.field, part.fileName, RequestBody.create(OCTET_STREAM, part.file));
            }
            body = multipart.build();
        }
        return new Request.Builder().url(this.url).method(this.method, body).build();
    }

    private static final class FilePart {
        final String field;
        final String fileName;
        final File file;

        FilePart(String field, String fileName, File file) {
            this.field = field;
            this.fileName = fileName;
            this.file = file;
        }
    }
}
