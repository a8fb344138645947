/*
 * Each filter is known only by its md5; there is no name or URL field.
 */
package com.belribex.anycam.entity;

/**
 * One downloadable filter of a filter pack (Gson): the md5 of its .wf file and its preview image.
 */
public class FilterResult {

    private String md5;
    private String image;

    public String getMd5() {
        return md5;
    }

    public String getImage() {
        return image;
    }
}
