/*
 * Small replacement for an HTTP helper library that is not served, written over OkHttp 3.
 * HttpConfigBuilder carries the TLS settings made by HttpConfig.defaults().
 */
package com.belribex.anycam;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public final class HttpConfigBuilder {

    /** Socket factory for https connections; null keeps OkHttp's default. */
    public SSLSocketFactory socketFactory;

    /** Trust manager that goes with socketFactory. */
    public X509TrustManager trustManager;
}
