/*
 * Keeps small flags and a counter in one private SharedPreferences file, held in a static field.
 * init opens the file once from the application context; every getter and setter depends on that
 * field. Setters use apply, so the change is visible to the next read at once and is written to
 * disk in the background. getResponse reads UserPrefs2 instead and does not use the preferences.
 */
package com.belribex.anycam;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small app settings kept in SharedPreferences. {@link #init(Context)} must run before any other
 * member.
 */
public final class AppInitializer {

    private static final String PREFS_NAME = "app_settings";

    private static final String KEY_OVERLAY_BADGE = "overlayBadge";

    private static final String KEY_MUSIC_BADGE = "musicBadge";

    private static final String KEY_LAUNCH_COUNT = "launchCount";

    private static final String KEY_PAYMENT_SHOWN = "paymentShown";

    /**
     * Null until init runs, so any accessor called before it throws NullPointerException.
     */
    private static SharedPreferences prefs;

    private AppInitializer() {
    }

    public static void init(Context context) {
        if (prefs == null) {
            // The application context is used so that the static field never holds on to an
            // activity; later calls keep the first instance.
            prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
    }

    /**
     * The "new" badge of the overlay tab shows until it is switched off.
     */
    public static boolean isOverlayBadgeVisible() {
        // The default true means a fresh install shows the badge.
        return prefs.getBoolean(KEY_OVERLAY_BADGE, true);
    }

    public static void setOverlayBadgeShown(boolean visible) {
        prefs.edit().putBoolean(KEY_OVERLAY_BADGE, visible).apply();
    }

    /**
     * The "new" badge of the music tab shows until it is switched off.
     */
    public static boolean isMusicBadgeVisible() {
        return prefs.getBoolean(KEY_MUSIC_BADGE, true);
    }

    public static void setMusicBadgeShown(boolean visible) {
        prefs.edit().putBoolean(KEY_MUSIC_BADGE, visible).apply();
    }

    /**
     * How often the edit screen has been entered.
     */
    public static int getLaunchCount() {
        // The caller increments this value and writes it back; nothing here increments it.
        return prefs.getInt(KEY_LAUNCH_COUNT, 0);
    }

    public static void setLaunchCount(int count) {
        prefs.edit().putInt(KEY_LAUNCH_COUNT, count).apply();
    }

    /**
     * Whether the payment screen has already been shown, from wherever it was opened.
     */
    public static boolean hasShownPayment() {
        return prefs.getBoolean(KEY_PAYMENT_SHOWN, false);
    }

    /** Recorded by the payment screen when it opens. */
    public static void setPaymentShown() {
        prefs.edit().putBoolean(KEY_PAYMENT_SHOWN, true).apply();
    }

    /**
     * The stored update-check answer (JSON), which UserPrefs2 keeps as updateConfig; "" when none
     * is stored.
     */
    public static String getResponse() {
        // This ignores prefs and works without init.
        return UserPrefs2.updateConfig;
    }
}
