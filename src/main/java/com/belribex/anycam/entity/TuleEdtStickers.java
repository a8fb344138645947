/*
 * Gson fills one sticker of a template from JSON. It matches fields to keys by name, so renaming a
 * field such as data_id changes which key is read. There are no setters, and the text values are
 * returned exactly as stored.
 */
package com.belribex.anycam.entity;

/**
 * One sticker of a sticker template (Gson). frame and bounds are "{x,y,w,h}"; alpha is 0..1 and
 * angle is in radians, both as text; data_id names the image chunk.
 */
public class TuleEdtStickers {

    private boolean enable;
    private String frame;
    private String bounds;
    private AnimationBean animation;
    /**
     * The id is an int, so a key that is missing from the JSON reads as 0.
     */
    private int data_id;
    private String alpha;
    private String angle;
    private int index;

    public boolean isEnable() {
        return enable;
    }

    public String getFrame() {
        return frame;
    }

    public String getBounds() {
        return bounds;
    }

    public AnimationBean getAnimation() {
        return animation;
    }

    public int getData_id() {
        return data_id;
    }

    public String getAlpha() {
        return alpha;
    }

    public String getAngle() {
        return angle;
    }

    public int getIndex() {
        return index;
    }
}
