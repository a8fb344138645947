/*
 * Inherits the banner's jump fields, so one entry can carry both a link and a template.
 */
package com.belribex.anycam.entity;

/**
 * A home-page gallery entry (Gson): a banner with an image and, optionally, the template it shows.
 */
public class GalleryBean extends BannerBean {

    private String image;
    private PosterBean template;

    public String getImage() {
        return image;
    }

    public PosterBean getTemplate() {
        return template;
    }
}
