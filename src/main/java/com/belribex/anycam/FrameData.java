/*
 * Holds the encoded images and display times of an animation; FrameDrawable plays them by matching
 * index.
 */
package com.belribex.anycam;

/**
 * The frames of an animation: encoded images (rows may be null) and their display times.
 */
public final class FrameData {

    /**
     * Entry i is shown for durationsMs[i]. Only the shorter length of the two arrays is used.
     */
    final byte[][] encodedFrames;
    final int[] durationsMs;

    public FrameData(byte[][] encodedFrames, int[] durationsMs) {
        this.encodedFrames = encodedFrames;
        this.durationsMs = durationsMs;
    }
}
