/*
 * Reads the current resource locale on old and new API levels.
 */
package com.belribex.anycam;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

/**
 * Reads the locale the app's resources are shown in.
 */
public final class LocaleUtils {

    private LocaleUtils() {
    }

    public static Locale getLocale(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // From API 24 the configuration holds a list of locales; the first one is the main locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return configuration.getLocales().get(0);
        }
        // Before API 24 a single locale field is all there is.
        return configuration.locale;
    }
}
