/*
 * Sets up crash reporting through CrashSdk and a native crash hook, then installs an
 * uncaught-exception handler that drops finalizer timeouts and passes everything else to the
 * handler installed before it. When CrashSdk asks for extra data about a crash, buildLogMap turns
 * the static entries list into a map of log strings keyed "url0", "url1" and so on. It does this
 * only for stack traces that mention com.google.gson. addLog and reportPending swallow their own
 * failures, so crash handling never throws back to the caller.
 */
package com.belribex.anycam;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 自定义错误处理.
 */
public final class CrashReporter {

  /**
   * Read by buildLogMap when a crash is reported; an entry's position in this list becomes the
   * numeric suffix of its extra-data key.
   */
  private static final List<LogEntry> entries = new ArrayList<LogEntry>(5);
  /**
   * 86400000 = 24 × 60 × 60 × 1000, the number of milliseconds in one day.
   */
  private static long oneDayMillis = 86400000L;

  public static void init(Context context, String url, String versionName) {
    CrashSdk.CrashConfig config = new CrashSdk.CrashConfig();
    config.setVersion(versionName);
    config.apply();

    config.setExtraDataProvider(new CrashSdk.ExtraDataProvider() {
      // Errors as well as exceptions are caught, so building extra data cannot break the crash
      // report itself; a failed or empty result is handed back as null.
      @Override public synchronized Map<String, String> getExtraData(String stackTrace) {
        Map<String, String> result;
        try {
          result = buildLogMap(stackTrace);
        } catch (Exception e) {
          result = null;
        } catch (Error e) {
          result = null;
        }
        return (result == null || result.isEmpty()) ? null : result;
      }
    });

    CrashSdk.init(context, url, config);

    NativeCrash.install();

    // Uncaught Exception Handler
    Thread.setDefaultUncaughtExceptionHandler(new UncaughtHandler());

    // The handler set just above is now the default, so this records that handler's own toString
    // under the key "defaultHandler".
    try {
      putUserData(context, "defaultHandler",
          Thread.getDefaultUncaughtExceptionHandler().toString());
    } catch (Exception ignored) {
    }
  }

  /**
   * @param context the context
   */
  public static void reportPending(Context context) {
    try {
      CrashSdk.report(DeviceUtils.getDeviceId(context, "com.belribex"));
    } catch (Exception e) {
      // ignored
    }
  }

  private static void putUserData(Context context, String key, String value) {
    // Inside a character class Java reads [0-9] as a union, so a key must be one or more ASCII
    // letters or digits; "defaultHandler" passes, "default_handler" throws.
    if (!key.matches("[a-zA-Z[0-9]]+")) {
      throw new IllegalArgumentException(
          "putUserData key should match [a-zA-Z[0-9]] : " + key);
    }
    try {
      CrashSdk.putData(context, key, value);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void addLog(String name, String content) {
    try {
      LogWriter.write(name, content);
    } catch (Exception e) {
      // ignored
    }
  }

  private static HashMap<String, String> buildLogMap(String stackTrace) {
    // Returns null unless there is at least one entry and the trace contains com.google.gson.
    if (!entries.isEmpty() && stackTrace.contains("com.google.gson")) {
      final HashMap<String, String> result = new HashMap<String, String>();
      final int len = entries.size();

      for (int i = 0; i < len; i++) {
        LogEntry entry = entries.get(i);

        if (entry == null) {
          continue;
        }

        // Content that starts and ends with braces or brackets and parses as a JSON object or
        // array is left out; content that fails to parse, including null content, is attached.
        boolean attach = true;
        try {
          if (entry.content.startsWith("{")) {
            if (entry.content.endsWith("}")) {
              new JSONObject(entry.content);
              attach = false; // do not attach
            }
          } else if (entry.content.startsWith("[")) {
            if (entry.content.endsWith("]")) {
              new JSONArray(entry.content);
              attach = false; // do not attach
            }
          }
        } catch (Exception ignored) {
        }

        if (attach) {
          putLogEntry(i, entry, result);
        }
      }

      // If every entry was skipped as valid JSON, all non-null entries are attached instead, so a
      // matching crash still carries its logs.
      if (result.size() == 0) {
        for (int i = 0; i < len; i++) {
          LogEntry entry = entries.get(i);

          if (entry != null) {
            try {
              putLogEntry(i, entry, result);
            } catch (Exception ignored) {
            } catch (Error ignored) {
            }
          }
        }
      }

      return result;
    }
    return null;
  }

  private static void putLogEntry(int index, LogEntry entry,
      HashMap<String, String> result) {

    String entryLog = ">>>" + entry.timestamp + "<<<" + entry.name
        + ">>>>>" + entry.content + "<<<<<\n";

    int length = entryLog.length();

    // Strings over 29500 characters keep their first and last 14000 characters around a marker
    // holding the full length: a 30000-character string becomes 14000 + ".a.c.m.e(30000)" + 14000
    // = 28015 characters.
    if (length > 29500) {
      entryLog = entryLog.substring(0, 14000) + ".a.c.m.e"
          + "(" + length + ")" + entryLog.substring(length - 14000);
    }

    // The key uses the entry's position in entries, so skipped entries leave gaps such as url0,
    // url2.
    result.put("url" + index, entryLog);
  }

  public static final class UncaughtHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultHandler;

    public UncaughtHandler() {
      // The handler is created before it becomes the default, so this captures the previously
      // installed handler.
      defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable ex) {

      boolean handled = false;
      // A TimeoutException whose message contains "finalize() timed out" is logged and swallowed,
      // and the previous handler never sees it.
      if (ex instanceof TimeoutException) {
        String msg = ex.getLocalizedMessage();
        if (msg != null && msg.contains("finalize() timed out")) {
          addLog("UEH", "Custom UEH handles finalize() timed out.");
          handled = true;
        }
      }

      // When there is no previous handler, other exceptions are dropped as well.
      if (!handled && defaultHandler != null) {
        addLog("UEH", "Custom UEH pass ex to default UEH : " + ex);
        defaultHandler.uncaughtException(thread, ex);
      }
    }
  }

  public static final class LogEntry {
    public String name;
    public String content;
    public long timestamp;
  }
}
