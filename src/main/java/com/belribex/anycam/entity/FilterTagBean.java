/*
 * Top of the store's three levels: a tag holds packs (FilterListResult), and each pack holds
 * filters (FilterResult).
 */
package com.belribex.anycam.entity;

import java.util.List;

/**
 * A tag of the filter store (Gson) with the filter packs shown under it.
 */
public class FilterTagBean {

    private String name;
    private List<FilterListResult> packs;

    public String getName() {
        return name;
    }

    public List<FilterListResult> getPacks() {
        return packs;
    }
}
