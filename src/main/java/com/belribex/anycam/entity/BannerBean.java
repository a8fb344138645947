/*
 * Gson fills the private fields by reflection. jumpType is an int, so a missing key reads as 0,
 * which matches none of the listed jump types.
 */
package com.belribex.anycam.entity;

/**
 * A home-page banner (Gson). jumpType 1 downloads the APK at jumpContent, 2 opens it as an in-app
 * web page, 3 in the browser.
 */
public class BannerBean {

    private int jumpType;
    private String jumpContent;
    private String name;
    private String md5;

    public int getJumpType() {
        return jumpType;
    }

    public String getJumpContent() {
        return jumpContent;
    }

    public String getName() {
        return name;
    }

    public String getMd5() {
        return md5;
    }
}
