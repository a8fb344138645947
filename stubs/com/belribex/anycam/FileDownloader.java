/*
 * Small replacement for an HTTP helper library that is not served, written over OkHttp 3.
 * FileDownloader fetches a URL into the local path its callback names.
 */
package com.belribex.anycam;

public final class FileDownloader {

    private FileDownloader() {
    }

    /**
     * GETs the URL on the shared client; the callback writes a 2xx body to its local path and
     * hears the outcome on the main thread.
     */
    public static void download(String url, HttpCallback.FileDownloadCallback callback) {
        HttpClientHolder.getRequest().url(url).build().requestString(callback);
    }
}
