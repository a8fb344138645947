/*
 * Gives filter thumbnail requests Glide's no-op bitmap transformation.
 */
package com.belribex.anycam;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.UnitTransformation;

/**
 * The transformation of filter thumbnail requests.
 */
public final class RequestOptionsFactory {

    /**
     * Static use only; no instances are made.
     */
    private RequestOptionsFactory() {
    }

    /**
     * Leaves the bitmap as it is: the filter processor already renders the thumbnail.
     */
    public static Transformation<Bitmap> create() {
        // UnitTransformation.get returns Glide's shared instance, so every call gets the same
        // object.
        return UnitTransformation.get();
    }
}
