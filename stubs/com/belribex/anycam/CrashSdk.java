/*
 * Stand-in for the crash-report SDK. The SDK and its server cannot be had: an uncaught exception is
 * recorded in the local log, with the extra data the app supplies, and then passed on to the
 * handler that was installed before; nothing goes over the network.
 */
package com.belribex.anycam;

import android.content.Context;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CrashSdk {

    private static final String TAG = "CrashSdk";

    private static final Map<String, String> userData = new ConcurrentHashMap<>();
    private static CrashConfig config;

    private CrashSdk() {
    }

    /** Supplies extra data to attach to a crash report. */
    public interface ExtraDataProvider {
        Map<String, String> getExtraData(String stackTrace);
    }

    public static class CrashConfig {
        private String version;
        private ExtraDataProvider extraDataProvider;

        public void setVersion(String version) {
            this.version = version;
        }

        /** Settings take effect at init; nothing more to do here. */
        public void apply() {
        }

        public void setExtraDataProvider(ExtraDataProvider provider) {
            this.extraDataProvider = provider;
        }
    }

    /**
     * Installs the recording handler in front of the current default handler.
     *
     * @param url report server address; unused, reports stay local
     */
    public static void init(Context context, String url, CrashConfig crashConfig) {
        config = crashConfig;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                record(ex);
                if (previous != null) {
                    previous.uncaughtException(thread, ex);
                }
            }
        });
    }

    /** Would send pending reports; all reports were already written to the log. */
    public static void report(String deviceId) {
        Log.i(TAG, "report: reports stay local (device " + deviceId + ")");
    }

    public static void putData(Context context, String key, String value) {
        userData.put(key, value);
    }

    private static void record(Throwable ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        String stackTrace = trace.toString();
        StringBuilder report = new StringBuilder("crash");
        if (config != null) {
            report.append(" version=").append(config.version);
        }
        report.append(" data=").append(userData).append('\n').append(stackTrace);
        if (config != null && config.extraDataProvider != null) {
            Map<String, String> extra = config.extraDataProvider.getExtraData(stackTrace);
            if (extra != null) {
                report.append("extra=").append(extra);
            }
        }
        Log.e(TAG, report.toString());
    }
}
