/*
 * Holds a filter path; equals and hashCode use only the path, null matching null, so models of one
 * path act as the same key.
 */
package com.belribex.anycam;

/**
 * Glide model of a filter file: its path in assets or on disk.
 */
public final class FilterModel {

    public final String path;

    public FilterModel(String path) {
        this.path = path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FilterModel && (this.path == null ? ((FilterModel) o).path == null
                : this.path.equals(((FilterModel) o).path));
    }

    @Override
    public int hashCode() {
        return this.path == null ? 0 : this.path.hashCode();
    }
}
