/*
 * A small stand-in for the share SDK's list of targets: each names the app package that takes
 * the share intent (see com.umeng.socialize.ShareAction); MORE leaves the choice to the user.
 */
package com.belribex.anycam;

public enum SharePlatform {
    WEIXIN("com.tencent.mm"),
    QQ("com.tencent.mobileqq"),
    SINA("com.sina.weibo"),
    MORE(null);

    public final String packageName;

    SharePlatform(String packageName) {
        this.packageName = packageName;
    }
}
