/*
 * Stand-in for the crash SDK's native-crash handler. The app has no native code of its own and
 * the SDK cannot be had, so installing only records that it was asked for.
 */
package com.belribex.anycam;

import android.util.Log;

public final class NativeCrash {

    private NativeCrash() {
    }

    public static void install() {
        Log.i("NativeCrash", "install: native crashes are not caught by this stand-in");
    }
}
