/*
 * This holds a file path to one gallery picture, set once in the constructor.
 */
package com.belribex.commons.entity;

/**
 * A picture of the device's gallery.
 */
public class Photo {

    private String path;

    public Photo(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
