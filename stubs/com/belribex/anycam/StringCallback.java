/*
 * Small replacement for an HTTP helper library that is not served, written over OkHttp 3.
 * StringCallback hears a request as text: onStart, then onResponse with the body of a 2xx answer
 * or onError, and onComplete last; all on the main thread.
 */
package com.belribex.anycam;

import java.io.IOException;

import okhttp3.Response;

public abstract class StringCallback extends HttpCallback {

    public abstract void onStart();

    /** The body of a 2xx answer, as a String. */
    public abstract void onResponse(Object response);

    /** No answer, an answer that could not be read, or a non-2xx answer. */
    public abstract void onError();

    /** After onResponse or onError. */
    public abstract void onComplete();

    @Override
    final void start() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                onStart();
            }
        });
    }

    @Override
    final void deliver(Response response) throws IOException {
        final boolean successful = response.isSuccessful();
        final String body = response.body().string();
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (successful) {
                    onResponse(body);
                } else {
                    onError();
                }
                onComplete();
            }
        });
    }

    @Override
    final void fail(IOException e) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                onError();
                onComplete();
            }
        });
    }
}
