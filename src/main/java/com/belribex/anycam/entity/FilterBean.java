/*
 * Stores one filter's settings in ten fields (three ints, three strings, three floats and a
 * boolean), with getters and setters that assign and return values unchanged. It also implements
 * Parcelable. writeToParcel puts the fields into a Parcel in a fixed sequence, and the protected
 * Parcel constructor, reached through CREATOR, reads them back in that same sequence, so the two
 * must always be changed together.
 */
package com.belribex.anycam.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 滤镜实体
 */
public class FilterBean implements Parcelable {

    private int id;
    private int index;
    private String name;
    private String lutImage;
    private String bgColor;
    private float intensity;
    private boolean free;
    private int blendImageId;
    private float aberration;
    private float vignette;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLutImage() {
        return lutImage;
    }

    public void setLutImage(String lutImage) {
        this.lutImage = lutImage;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public float getIntensity() {
        return intensity;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public boolean isFree() {
        return free;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    public int getBlendImageId() {
        return blendImageId;
    }

    public void setBlendImageId(int blendImageId) {
        this.blendImageId = blendImageId;
    }

    public float getAberration() {
        return aberration;
    }

    public void setAberration(float aberration) {
        this.aberration = aberration;
    }

    public float getVignette() {
        return vignette;
    }

    public void setVignette(float vignette) {
        this.vignette = vignette;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adding, removing or reordering a write here shifts every later field when it is read, so
        // the constructor below must mirror this sequence exactly.
        dest.writeInt(this.id);
        dest.writeInt(this.index);
        dest.writeString(this.name);
        dest.writeString(this.lutImage);
        dest.writeString(this.bgColor);
        dest.writeFloat(this.intensity);
        // The flag goes out as a single byte, true as 1 and false as 0.
        dest.writeByte(this.free ? (byte) 1 : (byte) 0);
        dest.writeInt(this.blendImageId);
        dest.writeFloat(this.aberration);
        dest.writeFloat(this.vignette);
    }

    public FilterBean() {
    }

    protected FilterBean(Parcel in) {
        this.id = in.readInt();
        this.index = in.readInt();
        this.name = in.readString();
        this.lutImage = in.readString();
        this.bgColor = in.readString();
        this.intensity = in.readFloat();
        // Any non-zero byte reads as true, so a written 1 gives back true and 0 gives back false.
        this.free = in.readByte() != 0;
        this.blendImageId = in.readInt();
        this.aberration = in.readFloat();
        this.vignette = in.readFloat();
    }

    /**
     * Android looks up this public static field to rebuild FilterBean objects, and arrays of them,
     * from a Parcel.
     */
    public static final Parcelable.Creator<FilterBean> CREATOR = new Parcelable.Creator<FilterBean>() {
        @Override
        public FilterBean createFromParcel(Parcel source) {
            return new FilterBean(source);
        }

        @Override
        public FilterBean[] newArray(int size) {
            return new FilterBean[size];
        }
    };
}
