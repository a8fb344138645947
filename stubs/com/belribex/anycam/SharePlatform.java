/*
 * A small stand-in for the share SDK's list of targets: MORE, the only one the app uses, leaves
 * the choice of app to the user (see com.umeng.socialize.ShareAction).
 */
package com.belribex.anycam;

public enum SharePlatform {
    MORE
}
