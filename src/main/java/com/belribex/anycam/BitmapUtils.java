/*
 * Sizes bitmap decodes in two steps: getBounds reads only an image's dimensions, and
 * calculateInSampleSize turns them into a power-of-two BitmapFactory sample size for the second,
 * pixel decode.
 */
package com.belribex.anycam;

import android.graphics.BitmapFactory;

/**
 * Sizing of bitmap decodes.
 */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * Options holding the image's bounds; inJustDecodeBounds is left true, so the caller resets it
     * before decoding pixels.
     */
    public static BitmapFactory.Options getBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path.startsWith("file://") ? path.substring(7) : path, options);
        return options;
    }

    /**
     * Largest power-of-two sample size that keeps the image's shorter side (or its longer side,
     * when fitLonger is true) at least reqPx long. Unknown bounds give 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqPx, boolean fitLonger) {
        int side = fitLonger ? Math.max(options.outWidth, options.outHeight)
                : Math.min(options.outWidth, options.outHeight);
        int sampleSize = 1;
        if (reqPx <= 0 || side <= 0) {
            return sampleSize;
        }
        // Doubles while the halved side still reaches reqPx: a 4000 x 3000 image with reqPx 1000
        // and fitLonger false has side 3000, 1500 passes and 750 fails, so the result is 2.
        while (side / (sampleSize * 2) >= reqPx) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
