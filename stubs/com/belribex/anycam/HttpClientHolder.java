/*
 * Small replacement for an HTTP helper library that is not served, written over OkHttp 3.
 * HttpClientHolder keeps the one shared OkHttpClient and starts requests on it.
 */
package com.belribex.anycam;

import okhttp3.OkHttpClient;

public final class HttpClientHolder {

    private static OkHttpClient client;

    private HttpClientHolder() {
    }

    public static synchronized void setClient(OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    /**
     * The client set by HttpUtils, or a default one when nothing has been set yet (a file download
     * may come before the first HttpUtils request).
     */
    static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    public static FormRequest getRequest() {
        return new FormRequest(getClient(), "GET");
    }

    public static FormRequest postRequest() {
        return new FormRequest(getClient(), "POST");
    }
}
