/*
 * Small replacement for an HTTP helper library that is not served, written over OkHttp 3.
 * HttpCallback is the base of every request callback: FormRequest calls start(), then deliver()
 * or fail(); each subclass turns these into its own callbacks on the main thread.
 */
package com.belribex.anycam;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Response;

public abstract class HttpCallback {

    private static Handler mainHandler;

    /** Called on the sending thread before the request goes out. */
    void start() {
    }

    /** Reads the answer on the network thread and posts the outcome to the main thread. */
    abstract void deliver(Response response) throws IOException;

    /** Reports a failed request (no answer, or the answer could not be read). */
    abstract void fail(IOException e);

    static synchronized void runOnMainThread(Runnable runnable) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(runnable);
    }

    /**
     * Saves the body of a 2xx answer to localPath and hands the File to onSuccess. Any other
     * answer is handed on with its code and no file, and nothing is written.
     */
    public abstract static class FileDownloadCallback extends DownloadCallback {

        private final String localPath;

        public FileDownloadCallback(String localPath) {
            this.localPath = localPath;
        }

        /**
         * Told on the main thread, whenever the figure grows, how much of the body is saved, in
         * percent; only for an answer that gives its length.
         */
        public void onProgress(int percent) {
        }

        @Override
        Object readBody(Response response) throws IOException {
            File file = new File(this.localPath);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("Cannot create " + parent);
            }
            InputStream in = response.body().byteStream();
            long length = response.body().contentLength();
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                long saved = 0;
                int told = 0;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    saved += read;
                    final int percent = length > 0 ? (int) (saved * 100 / length) : 0;
                    if (percent > told) {
                        told = percent;
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                onProgress(percent);
                            }
                        });
                    }
                }
            } catch (IOException e) {
                // A sticker file that is there counts as downloaded, so a broken one is not kept.
                file.delete();
                throw e;
            }
            return file;
        }
    }
}
