/*
 * Serializable, so a whole ad can travel in an Intent extra or a Bundle.
 */
package com.belribex.anycam.entity;

import java.io.Serializable;

/**
 * One ad (Gson). linkType: "1" in-app web page, "2" browser, "3" APK download, "4" purchase
 * screen; linkId is the URL. isStatAd "1" marks ads that are counted.
 */
public class ApiAdInfo implements Serializable {

    private String id;
    private String name;
    private String image;
    /**
     * These codes are strings, so callers compare against "1" through "4" as text, and a missing
     * key reads as null rather than a number.
     */
    private String linkType;
    private String linkId;
    private String md5;
    private String isStatAd;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getLinkType() {
        return linkType;
    }

    public String getLinkId() {
        return linkId;
    }

    public String getMd5() {
        return md5;
    }

    public String getIsStatAd() {
        return isStatAd;
    }
}
