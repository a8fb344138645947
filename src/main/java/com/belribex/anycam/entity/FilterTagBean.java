package com.belribex.anycam.entity;

/**
 * A tag of the filter store (Gson).
 */
public class FilterTagBean {

    private String name;

    public String getName() {
        return name;
    }
}
