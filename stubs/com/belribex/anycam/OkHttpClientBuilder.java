/*
 * Small replacement for an HTTP helper library that is not served, written over OkHttp 3.
 * OkHttpClientBuilder collects the client settings HttpUtils makes and builds the OkHttpClient.
 */
package com.belribex.anycam;

import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

public final class OkHttpClientBuilder {

    /** Host name check for https; null keeps OkHttp's default. */
    public HostnameVerifier hostnameVerifier;

    private final OkHttpClient.Builder builder = new OkHttpClient.Builder();

    public OkHttpClientBuilder connectTimeout(long timeout, TimeUnit unit) {
        this.builder.connectTimeout(timeout, unit);
        return this;
    }

    public OkHttpClientBuilder readTimeout(long timeout, TimeUnit unit) {
        this.builder.readTimeout(timeout, unit);
        return this;
    }

    public OkHttpClientBuilder addInterceptor(Interceptor interceptor) {
        this.builder.addInterceptor(interceptor);
        return this;
    }

    /**
     * Both must be given; with either one null the platform defaults stay.
     */
    public OkHttpClientBuilder sslSocketFactory(SSLSocketFactory factory, X509TrustManager trustManager) {
        // OkHttp's own builder throws a NullPointerException when either argument is null, so the
        // call is made only when both are given.
        if (factory != null && trustManager != null) {
            this.builder.sslSocketFactory(factory, trustManager);
        }
        return this;
    }

    public OkHttpClient build() {
        if (this.hostnameVerifier != null) {
            this.builder.hostnameVerifier(this.hostnameVerifier);
        }
        return this.builder.build();
    }
}
