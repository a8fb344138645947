/*
 * Derives a per-installation id from the Android id, falling back to a random UUID kept in private
 * SharedPreferences, and hashes it with a caller's prefix through CryptoUtils.md5String.
 */
package com.belribex.anycam;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Identifies this installation towards the app's servers and crash reports.
 */
public final class DeviceUtils {

    private static final String PREFS_NAME = "device_info";

    private static final String KEY_INSTALL_ID = "install_id";

    private DeviceUtils() {
    }

    /**
     * MD5 hex of the prefix and the device's Android id, so each prefix gets its own stable id.
     * Without an Android id, a random id stored on first use takes its place.
     */
    public static String getDeviceId(Context context, String prefix) {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // The fallback id is stored once and reused, so the result stays the same until the app's
        // data is cleared.
        if (TextUtils.isEmpty(androidId)) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            androidId = prefs.getString(KEY_INSTALL_ID, null);
            if (androidId == null) {
                androidId = UUID.randomUUID().toString();
                // apply writes in the background, while the value is already readable from the
                // same SharedPreferences.
                prefs.edit().putString(KEY_INSTALL_ID, androidId).apply();
            }
        }
        return CryptoUtils.md5String(prefix + androidId);
    }
}
