/*
 * Stand-in for the account-binding service that, after a licence login, asks the user to bind an
 * account. There is no account service: nothing is ever bound, so no prompt is due; each call is
 * recorded in the local log.
 */
package com.belribex.anycam;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class UserPrefs {

    private static final String TAG = "UserPrefs";

    private UserPrefs() {
    }

    /**
     * @return whether the binding prompt is due; false, as no login ever succeeds
     */
    public static boolean checkBinding(Context context) {
        return false;
    }

    /** Would show the animated "bind your account" prompt. */
    public static void showAnimatedPrompt(Activity activity) {
        Log.i(TAG, "showAnimatedPrompt: no account service");
    }

    /** Would fetch the binding state from the server. */
    public static void fetchBindingStatus() {
        Log.i(TAG, "fetchBindingStatus: no account service");
    }
}
