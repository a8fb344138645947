package com.belribex.anycam;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;

public final class FilterBitmapDecoder implements ResourceDecoder {

    private Context context;

    public FilterBitmapDecoder(Context context) {
        this.context = context;
    }

    @Override
    public final Resource decode(Object source, int width, int height) throws IOException {
        // width and height are ignored; source must be a Bitmap or the cast throws.
        return toResource((Bitmap) source);
    }

    private Resource<Bitmap> toResource(Bitmap bitmap) throws IOException {
        // Wraps the bitmap with the app-wide pool taken from ImageLoader.
        return BitmapResource.obtain(bitmap, ImageLoader.get(context).bitmapPool);
    }

    @Override
    public final String getId() {
        return "FilterBitmapDecoder.com.cameras.livephoto.glide";
    }
}
