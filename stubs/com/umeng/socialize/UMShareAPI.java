/*
 * A small stand-in for the share SDK's entry point: sharing goes through the system share sheet
 * (see ShareAction), which needs no app key and no registration.
 */
package com.umeng.socialize;

import android.content.Context;

public final class UMShareAPI {

    private static UMShareAPI instance;

    private UMShareAPI() {
    }

    /**
     * Nothing to register: the system share sheet takes no app key.
     */
    public static void init(Context context, String appKey) {
    }

    public static UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }
}
