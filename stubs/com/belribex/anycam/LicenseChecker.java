/*
 * Stand-in for the licence / VIP service the app asks whether the user has paid. The service
 * cannot be had, so this stand-in always refuses: no licence is ever granted and login never
 * succeeds.
 */
package com.belribex.anycam;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class LicenseChecker {

    private static final String TAG = "LicenseChecker";

    private LicenseChecker() {
    }

    /** Told when a login has succeeded; this stand-in never calls it. */
    public interface LoginListener {
        void initScreenSize();
    }

    /**
     * @return whether the app is licensed (VIP); always false
     */
    public static boolean check(Context context, String appId, String appSecret) {
        return false;
    }

    /** Would fetch the licence again after a login; there is none to fetch. */
    public static void updateLicense(Activity activity) {
        Log.i(TAG, "updateLicense: no licence service");
    }

    /**
     * Refuses the login: no login screen is started and the listener is not called.
     */
    public static void login(Activity activity, LoginListener listener, String appId, String appSecret) {
        Log.i(TAG, "login refused: no licence service");
    }
}
