/*
 * This is one row of the filter list. It keeps the file's location and its head values but not the
 * image bytes, so the list stored in the preferences stays small. Gson maps fields to keys by
 * name, so renaming a field makes a list saved before the rename read that value as its Java
 * default.
 */
package com.belribex.entity;

/**
 * One entry of the filter list: where the filter file is, and what its head says. The list is
 * stored as JSON (Gson) in the preferences.
 */
public class FilterInfo {

    /** Asset path ("filters/x.wf") or file path of the .wf file. */
    private String filterPath;
    /**
     * The name is copied from the file's head, so it is available without opening the file.
     */
    private String name;
    private boolean free;
    /**
     * This is the head's filter id, kept beside the path so the list can be matched to filters
     * without reading any file.
     */
    private int id;
    private float lutIntensity;
    private float blendIntensity;

    public String getFilterPath() {
        return filterPath;
    }

    public void setFilterPath(String filterPath) {
        this.filterPath = filterPath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isFree() {
        return free;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public float getLutIntensity() {
        return lutIntensity;
    }

    public void setLutIntensity(float lutIntensity) {
        this.lutIntensity = lutIntensity;
    }

    public float getBlendIntensity() {
        return blendIntensity;
    }

    public void setBlendIntensity(float blendIntensity) {
        this.blendIntensity = blendIntensity;
    }
}
