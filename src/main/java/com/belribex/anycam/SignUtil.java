/*
 * Turns a parameter string into its MD5 hex digest through CryptoUtils.
 */
package com.belribex.anycam;

/**
 * Signs request and upload parameters.
 */
public final class SignUtil {

    /**
     * Static use only; no instances are made.
     */
    private SignUtil() {
    }

    /**
     * MD5 hex of the UTF-8 text, e.g. of appId + timestamp + appSecret.
     */
    public static String sign(String text) {
        return CryptoUtils.md5String(text);
    }
}
