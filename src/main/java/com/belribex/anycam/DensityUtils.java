/*
 * Turns dp sizes into whole pixels using the display density.
 */
package com.belribex.anycam;

import android.content.Context;

/**
 * Converts density-independent sizes to pixels.
 */
public final class DensityUtils {

    private DensityUtils() {
    }

    /**
     * Rounded to the nearest pixel, e.g. 69dp at density 3.0 gives 207.
     */
    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds positive sizes; a negative size is truncated toward
        // zero instead.
        return (int) (dp * density + 0.5f);
    }
}
