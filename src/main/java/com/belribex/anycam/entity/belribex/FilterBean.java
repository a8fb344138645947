/*
 * Gson fills this head of a .wf filter file. The values are read through getters only, and unlike
 * FilterData the free and intensity fields keep their raw JSON types.
 */
package com.belribex.anycam.entity.belribex;

/**
 * Head of a .wf filter file (JSON, Gson). lutImage and blendImage are the ids of the image chunks;
 * free 0 or 2 means paid; the intensities are numbers in text.
 */
public class FilterBean {

    private int id;
    private String name;
    private String lutImage;
    private String blendImage;
    /**
     * This is an int code and not a boolean. Per the class comment, 0 and 2 both mean paid, so a
     * plain zero test would be wrong.
     */
    private int free;
    /**
     * The intensity is a number kept as text, so it must be parsed before it can be used as a
     * float.
     */
    private String lutIntensity;
    private String blendIntensity;
    private String blendMode;
    private int index;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLutImage() {
        return lutImage;
    }

    public String getBlendImage() {
        return blendImage;
    }

    public int getFree() {
        return free;
    }

    public String getLutIntensity() {
        return lutIntensity;
    }

    public String getBlendIntensity() {
        return blendIntensity;
    }

    public String getBlendMode() {
        return blendMode;
    }

    public int getIndex() {
        return index;
    }
}
