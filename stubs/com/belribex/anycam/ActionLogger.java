/*
 * Stand-in for the analytics SDK the app sends usage events and page visits to. The SDK cannot be
 * had, so events are only recorded in the local log; nothing goes over the network.
 */
package com.belribex.anycam;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class ActionLogger {

    private static final String TAG = "ActionLogger";

    private ActionLogger() {
    }

    public enum AnalyticsType {
        E_UM_NORMAL
    }

    public static class AnalyticsConfig {
        final String appKey;
        final String channel;
        final AnalyticsType type;

        public AnalyticsConfig(Context context, String appKey, String channel, AnalyticsType type) {
            this.appKey = appKey;
            this.channel = channel;
            this.type = type;
        }
    }

    public static void init(AnalyticsConfig analyticsConfig) {
        Log.i(TAG, "init channel=" + analyticsConfig.channel + " type=" + analyticsConfig.type);
    }

    /** An event with a label. */
    public static void track(Context context, String eventId, String label) {
        Log.i(TAG, "event " + eventId + " label=" + label);
    }

    /** An event without a label. */
    public static void track(Context context, String eventId) {
        Log.i(TAG, "event " + eventId);
    }

    public static void onPause(Activity activity) {
        Log.i(TAG, "pause " + activity.getClass().getSimpleName());
    }

    public static void onResume(Activity activity) {
        Log.i(TAG, "resume " + activity.getClass().getSimpleName());
    }
}
