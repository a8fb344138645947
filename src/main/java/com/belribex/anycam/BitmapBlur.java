/*
 * Blurs a bitmap in plain Java on an int array of ARGB pixels. blur scales the bitmap by the given
 * factor, then runs blurRows twice per pass. Because blurRows writes its output transposed, the
 * first call blurs rows and the second blurs the original columns, and the pixels end up the right
 * way round. Two passes of a box blur give a smoother, tent-shaped falloff.
 */
package com.belribex.anycam;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs a bitmap: scaled down first, then two box-blur passes in each direction.
 */
public final class BitmapBlur {

    private BitmapBlur() {
    }

    /**
     * @param radius blur radius in pixels of the scaled bitmap
     * @param scale  size factor applied before blurring, e.g. 0.5 halves each side
     */
    public static Bitmap blur(Context context, Bitmap source, int radius, float scale) {
        // At least 1 px per side, so a tiny scale or an empty source still gives a valid bitmap.
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        // With a radius of 0 or less the result is just the scaled copy.
        if (radius > 0) {
            int[] transposed = new int[pixels.length];
            for (int pass = 0; pass < 2; pass++) {
                blurRows(pixels, transposed, width, height, radius);
                blurRows(transposed, pixels, height, width, radius);
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Box-blurs each row of in (width w, height h) and writes the result transposed into out.
     */
    private static void blurRows(int[] in, int[] out, int w, int h, int radius) {
        // Example: radius 2 gives a window of 5 pixels, and each output is the sum of 5 values
        // divided by 5.
        int window = radius * 2 + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int a = 0;
            int r = 0;
            int g = 0;
            int b = 0;
            for (int i = -radius; i <= radius; i++) {
                // Indices outside the row are clamped to the edge pixels. At x = 0 with radius 2,
                // the window holds pixel 0 three times plus pixels 1 and 2.
                int c = in[row + Math.min(Math.max(i, 0), w - 1)];
                // The unsigned shift keeps alpha in 0..255 even when the top bit of the pixel is
                // set.
                a += c >>> 24;
                r += (c >> 16) & 0xff;
                g += (c >> 8) & 0xff;
                b += c & 0xff;
            }
            for (int x = 0; x < w; x++) {
                // Channel sums stay at or below 255 times the window size, so an int cannot
                // overflow for any radius a row can use.
                out[x * h + y] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                // The window slides after the write: it adds the pixel at x + radius + 1 and drops
                // the one at x - radius, both clamped, so each row costs O(w) whatever the radius.
                int added = in[row + Math.min(x + radius + 1, w - 1)];
                int removed = in[row + Math.max(x - radius, 0)];
                a += (added >>> 24) - (removed >>> 24);
                r += ((added >> 16) & 0xff) - ((removed >> 16) & 0xff);
                g += ((added >> 8) & 0xff) - ((removed >> 8) & 0xff);
                b += (added & 0xff) - (removed & 0xff);
            }
        }
    }
}
