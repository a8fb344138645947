/*
 * Holds two lists of Integer, frames and durations, and carries them across an Android Parcel.
 * PosterImageBean writes it with writeParcelable and reads it back through CREATOR.
 */
package com.belribex.anycam.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class AnimationBean implements Parcelable {

    private List<Integer> frames;
    private List<Integer> durations;

    public List<Integer> getFrames() {
        return frames;
    }

    public void setFrames(List<Integer> frames) {
        this.frames = frames;
    }

    public List<Integer> getDurations() {
        return durations;
    }

    public void setDurations(List<Integer> durations) {
        this.durations = durations;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is part of the format: frames go first, then durations, and the Parcel constructor
        // reads them in the same order.
        dest.writeList(this.frames);
        dest.writeList(this.durations);
    }

    public AnimationBean() {
    }

    protected AnimationBean(Parcel in) {
        // A fresh list is made before each readList, which fills it in place, so after
        // unparcelling both fields are non-null lists.
        this.frames = new ArrayList<Integer>();
        in.readList(this.frames, Integer.class.getClassLoader());
        this.durations = new ArrayList<Integer>();
        in.readList(this.durations, Integer.class.getClassLoader());
    }

    public static final Creator<AnimationBean> CREATOR = new Creator<AnimationBean>() {
        @Override
        public AnimationBean createFromParcel(Parcel source) {
            return new AnimationBean(source);
        }

        @Override
        public AnimationBean[] newArray(int size) {
            return new AnimationBean[size];
        }
    };
}
