/*
 * Stand-in for the crash SDK's log writer, which keeps named log lines to send with crash reports.
 * Here each line goes to the local Android log.
 */
package com.belribex.anycam;

import android.util.Log;

public final class LogWriter {

    private LogWriter() {
    }

    public static void write(String name, String content) {
        Log.i("LogWriter", name + ": " + content);
    }
}
