/*
 * Applies a FilterData to one source bitmap held for the processor's life. process copies the
 * source pixels into an int array, maps them through the LUT table, mixes in the scaled blend
 * image, and writes the result into a reused or new ARGB_8888 bitmap. start and release only flip
 * the ready flag, and pause does nothing. process and setIntensity are synchronized, so the
 * intensity fields a render reads cannot change mid-render.
 */
package com.belribex.anycam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.belribex.entity.FilterData;

/**
 * Renders a source bitmap through a filter's LUT image and blend image, in plain Java over the
 * bitmap's pixels.
 * <p>
 * The LUT image is a 64 x 64 x 64 colour table laid out as a 512 x 512 image of 8 x 8 tiles: the
 * blue level picks the tile (left to right, then top to bottom), and inside a tile the red level
 * is the column and the green level the row. Each pixel is replaced by its table colour, mixed
 * with the original by the LUT intensity. The blend image is then scaled over the whole picture,
 * combined with the filter's blend mode ("multiply", "screen", "overlay"; any other value draws
 * it as it is) and mixed by the blend intensity times the blend pixel's alpha.
 */
public final class FilterProcessor {

    /**
     * Required width and height of a LUT image; any other size skips the LUT step.
     */
    private static final int LUT_SIZE = 512;

    /** True between {@link #start()} and {@link #release()}. */
    public boolean ready;

    private final Bitmap source;
    private float lutIntensity = 1.0f;
    private float blendIntensity = 1.0f;

    /**
     * The context, size flag and mode that callers pass are not needed to render.
     */
    public FilterProcessor(Context context, Bitmap source, boolean fullSize, String mode) {
        this.source = source;
    }

    /**
     * Sets {@link #ready} before it returns.
     */
    public void start() {
        this.ready = true;
    }

    public void pause() {
    }

    public void release() {
        this.ready = false;
    }

    /**
     * Intensities of the filter being rendered; {@link #process} takes them from the filter it is
     * given.
     */
    public synchronized void setIntensity(float lutIntensity, float blendIntensity) {
        this.lutIntensity = lutIntensity;
        this.blendIntensity = blendIntensity;
    }

    /**
     * The source rendered through the filter into output when it is a mutable bitmap of the
     * source's size, else into a new bitmap; an unchanged copy when the filter has no images.
     * Callable from any thread; renders run one at a time.
     */
    public synchronized Bitmap process(FilterData data, Bitmap output) {
        if (this.source == null) {
            return null;
        }
        int width = this.source.getWidth();
        int height = this.source.getHeight();
        // One int per pixel: a 1000 x 1000 source needs a 4 MB array, and the blend step needs
        // another.
        int[] pixels = new int[width * height];
        this.source.getPixels(pixels, 0, width, 0, 0, width, height);
        if (data != null) {
            // Stored through setIntensity, so after the call the fields hold the current filter's
            // values.
            setIntensity(data.getLutIntensity(), data.getBlendIntensity());
            Bitmap lut = decode(data.getLutImage());
            // A LUT that fails to decode or has the wrong size is skipped, leaving the pixels
            // unchanged by that step.
            if (lut != null && lut.getWidth() == LUT_SIZE && lut.getHeight() == LUT_SIZE) {
                int[] table = new int[LUT_SIZE * LUT_SIZE];
                lut.getPixels(table, 0, LUT_SIZE, 0, 0, LUT_SIZE, LUT_SIZE);
                for (int i = 0; i < pixels.length; i++) {
                    pixels[i] = mix(pixels[i], lookUp(table, pixels[i]), this.lutIntensity);
                }
            }
            Bitmap blend = decode(data.getBlendImage());
            if (blend != null) {
                int[] over = new int[width * height];
                // Stretched to the source size with filtering, so the blend image need not match
                // the photo's aspect ratio.
                Bitmap.createScaledBitmap(blend, width, height, true)
                        .getPixels(over, 0, width, 0, 0, width, height);
                for (int i = 0; i < pixels.length; i++) {
                    // The mix amount is the blend intensity times the blend pixel's alpha:
                    // intensity 0.8 with alpha 128 gives about 0.4, and a fully transparent blend
                    // pixel leaves the base pixel unchanged.
                    pixels[i] = mix(pixels[i], blend(pixels[i], over[i], data.getBlendMode()),
                            this.blendIntensity * Color.alpha(over[i]) / 255f);
                }
            }
        }
        // output is reused only when it is mutable and the same size, because setPixels throws on
        // an immutable bitmap.
        Bitmap result = output != null && output.isMutable() && output.getWidth() == width
                && output.getHeight() == height ? output
                : Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    private static Bitmap decode(byte[] image) {
        return image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length);
    }

    /** The table colour of a pixel: nearest of the 64 levels per channel. */
    private static int lookUp(int[] table, int pixel) {
        // Rounds a 0 to 255 channel to a 0 to 63 level: 255 gives 63 and 128 gives 32.
        int red = (Color.red(pixel) * 63 + 127) / 255;
        int green = (Color.green(pixel) * 63 + 127) / 255;
        int blue = (Color.blue(pixel) * 63 + 127) / 255;
        // Blue level 10 picks tile column 2, row 1, so red level 5 and green level 7 read x = 133,
        // y = 71.
        int x = (blue % 8) * 64 + red;
        int y = (blue / 8) * 64 + green;
        return table[y * LUT_SIZE + x];
    }

    /** The base pixel combined with the blend pixel's colour by the blend mode; base alpha kept. */
    private static int blend(int base, int over, String blendMode) {
        return Color.argb(Color.alpha(base), blendChannel(Color.red(base), Color.red(over), blendMode),
                blendChannel(Color.green(base), Color.green(over), blendMode),
                blendChannel(Color.blue(base), Color.blue(over), blendMode));
    }

    private static int blendChannel(int base, int over, String blendMode) {
        if ("multiply".equals(blendMode)) {
            // Integer math on 0 to 255 values keeps every result in range: base 100 with blend 200
            // gives 78 under multiply and 222 under screen.
            return base * over / 255;
        } else if ("screen".equals(blendMode)) {
            return 255 - (255 - base) * (255 - over) / 255;
        } else if ("overlay".equals(blendMode)) {
            // Overlay multiplies dark bases and screens light ones: base 100 with blend 200 gives
            // 156.
            return base < 128 ? 2 * base * over / 255 : 255 - 2 * (255 - base) * (255 - over) / 255;
        }
        return over;
    }

    /** from + (to - from) * amount per channel, alpha of from kept. */
    private static int mix(int from, int to, float amount) {
        // Rounded per channel: going from 100 to 200 at amount 0.5 gives 150; amount 0 keeps from,
        // and amount 1 gives to.
        return Color.argb(Color.alpha(from),
                Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * amount),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * amount),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * amount));
    }
}
