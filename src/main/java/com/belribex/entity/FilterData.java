/*
 * This is a filter in memory after its .wf file is read. Unlike FilterBean, free is already a
 * boolean and the intensities are floats, so the head's text must be converted while this object
 * is filled.
 */
package com.belribex.entity;

/**
 * A filter as read from its .wf file: head values plus the LUT and blend image bytes.
 */
public class FilterData {

    private int id;
    private String name;
    private boolean free;
    /**
     * The setter stores the array it is given, not a copy, so changing that array later also
     * changes this filter.
     */
    private byte[] lutImage;
    private byte[] blendImage;
    /**
     * The float stays 0 until it is set, even when the head carries no intensity.
     */
    private float lutIntensity;
    private float blendIntensity;
    /**
     * The mode is kept as the head's text and is not checked here.
     */
    private String blendMode;
    /** Order of the filter; -1 until the file's head gives one. */
    private int index = -1;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public byte[] getLutImage() {
        return lutImage;
    }

    public void setLutImage(byte[] lutImage) {
        this.lutImage = lutImage;
    }

    public byte[] getBlendImage() {
        return blendImage;
    }

    public void setBlendImage(byte[] blendImage) {
        this.blendImage = blendImage;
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

    public String getBlendMode() {
        return blendMode;
    }

    public void setBlendMode(String blendMode) {
        this.blendMode = blendMode;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
