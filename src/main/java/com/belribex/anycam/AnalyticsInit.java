/*
 * Starts the action logger with the app key from string resources, the application's channel and
 * the normal analytics type. It also offers an event call that swallows any exception the logger
 * throws, so tracking never breaks the caller.
 */
package com.belribex.anycam;

import android.content.Context;

import com.cameras.livephoto.R;

public final class AnalyticsInit {

    public static void initAnalytics(Context context) {
        String appKey = context.getString(R.string.umeng_id);
        ActionLogger.init(new ActionLogger.AnalyticsConfig(context, appKey, BelribexApplication.getChannel(), ActionLogger.AnalyticsType.E_UM_NORMAL));
    }

    public static void trackSafely(Context context, String eventId, String label) {
        try {
            ActionLogger.track(context, eventId, label);
        } catch (Exception e) {
        }
    }
}
