/*
 * Glide decoder whose input is already a Bitmap. decode only wraps it in a BitmapResource tied to
 * Glide's shared bitmap pool, so the bitmap can be returned to that pool when released. No scaling
 * happens.
 */
package com.belribex.anycam;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import java.io.IOException;

public final class FilterBitmapDecoder implements ResourceDecoder<Bitmap, Bitmap> {

    private Context context;

    public FilterBitmapDecoder(Context context) {
        this.context = context;
    }

    @Override
    public final Resource<Bitmap> decode(Bitmap source, int width, int height) throws IOException {
        // width and height are ignored.
        return toResource(source);
    }

    private Resource<Bitmap> toResource(Bitmap bitmap) throws IOException {
        // Wraps the bitmap with the app-wide pool taken from Glide.
        return BitmapResource.obtain(bitmap, Glide.get(context).getBitmapPool());
    }

    @Override
    public final String getId() {
        // This fixed string identifies the decoder in Glide's cache keys, so changing it makes
        // earlier cached results unreachable.
        return "FilterBitmapDecoder.com.cameras.livephoto.glide";
    }
}
