/*
 * Small replacement for an HTTP helper library that is not served, written over OkHttp 3.
 * HttpConfig hands out the TLS settings every client starts from.
 */
package com.belribex.anycam;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class HttpConfig {

    private HttpConfig() {
    }

    /**
     * The platform's default trust store and a TLS socket factory over it. If the platform offers
     * no X509 trust manager, both fields stay null and OkHttp keeps its own defaults.
     */
    public static HttpConfigBuilder defaults() {
        HttpConfigBuilder builder = new HttpConfigBuilder();
        try {
            TrustManagerFactory factory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    builder.trustManager = (X509TrustManager) manager;
                    break;
                }
            }
            if (builder.trustManager != null) {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[] { builder.trustManager }, null);
                builder.socketFactory = context.getSocketFactory();
            }
        } catch (GeneralSecurityException e) {
            builder.trustManager = null;
            builder.socketFactory = null;
        }
        return builder;
    }
}
