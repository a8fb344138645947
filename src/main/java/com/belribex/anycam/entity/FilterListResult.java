/*
 * Gson target nested under FilterTagBean.packs. The filter list is null when that key is missing,
 * so callers check it before iterating.
 */
package com.belribex.anycam.entity;

import java.util.List;

/**
 * A filter pack of the filter store (Gson): its filters, title and description.
 */
public class FilterListResult {

    private List<FilterResult> filter;
    private String name;
    private String desc;

    public List<FilterResult> getFilter() {
        return filter;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }
}
