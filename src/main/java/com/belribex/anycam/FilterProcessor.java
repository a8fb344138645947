package com.belribex.anycam;

import android.content.Context;
import android.graphics.Bitmap;

import com.belribex.entity.FilterData;

/**
 * Renders a source bitmap through a filter's LUT image and blend image.
 */
public final class FilterProcessor {

    /** True between {@link #start()} and {@link #release()}. */
    public boolean ready;

    private final Context context;
    private final Bitmap source;
    private final boolean fullSize;
    private final String mode;
    private float lutIntensity = 1.0f;
    private float blendIntensity = 1.0f;

    public FilterProcessor(Context context, Bitmap source, boolean fullSize, String mode) {
        this.context = context;
        this.source = source;
        this.fullSize = fullSize;
        this.mode = mode;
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

    public void setIntensity(float lutIntensity, float blendIntensity) {
        this.lutIntensity = lutIntensity;
        this.blendIntensity = blendIntensity;
    }

    /**
     * The source rendered through the filter; callable from any thread.
     */
    public Bitmap process(FilterData data, Bitmap output) {
        // TODO(area C): apply data's LUT (lutIntensity) and blend image (blendMode, blendIntensity) into output.
        return this.source;
    }
}
