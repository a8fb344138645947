/*
 * Small replacement for an HTTP helper library that is not served, written over OkHttp 3.
 * LoggingInterceptor writes each request line and its answer to the Android log.
 */
package com.belribex.anycam;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class LoggingInterceptor implements Interceptor {

    private final String tag;

    /**
     * @param tag   log tag
     * @param level detail level; the code passes 0, which logs one line per request and answer
     */
    public LoggingInterceptor(String tag, byte level) {
        this.tag = tag;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        long start = System.nanoTime();
        Log.d(this.tag, "--> " + request.method() + " " + request.url());
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            Log.d(this.tag, "<-- HTTP FAILED: " + e);
            throw e;
        }
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        Log.d(this.tag, "<-- " + response.code() + " " + request.url() + " (" + tookMs + "ms)");
        return response;
    }
}
