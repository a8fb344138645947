/*
 * A small stand-in for the share SDK's platform keys: the system share sheet (see ShareAction)
 * hands the file to the installed app itself, so no platform needs an id or secret.
 */
package com.umeng.socialize;

public final class PlatformConfig {

    /**
     * Empty here; Umeng's PlatformConfig records these keys for its platforms.
     */
    public static void setWeixin(String appId, String appSecret) {
    }

    public static void setQQZone(String appId, String appKey) {
    }

    public static void setSinaWeibo(String appKey, String appSecret, String redirectUrl) {
    }
}
