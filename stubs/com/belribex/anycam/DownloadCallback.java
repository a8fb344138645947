/*
 * Small replacement for an HTTP helper library that is not served, written over OkHttp 3.
 * DownloadCallback hears the raw answer of a request: its HTTP code and body.
 */
package com.belribex.anycam;

import java.io.IOException;

import okhttp3.Response;

public abstract class DownloadCallback extends HttpCallback {

    /**
     * Called on the main thread for every HTTP answer. For a 2xx answer the response is the body
     * (bytes here, a File for HttpCallback.FileDownloadCallback); otherwise it is null.
     */
    public abstract void onSuccess(int code, Object response);

    /** Called on the main thread when no answer came or it could not be read. */
    public abstract void onFailure(IOException ex);

    /** Reads the body of a 2xx answer on the network thread. */
    Object readBody(Response response) throws IOException {
        return response.body().bytes();
    }

    @Override
    final void deliver(Response response) throws IOException {
        final int code = response.code();
        final Object body = response.isSuccessful() ? readBody(response) : null;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                onSuccess(code, body);
            }
        });
    }

    @Override
    final void fail(final IOException e) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                onFailure(e);
            }
        });
    }
}
