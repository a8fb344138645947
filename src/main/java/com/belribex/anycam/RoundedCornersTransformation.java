/*
 * Glide transformation that redraws a bitmap into a same-size ARGB_8888 bitmap with corners
 * rounded at 4 dp. The radius is a static field rewritten by each constructor call and shared by
 * all instances. getId folds the rounded radius into the cache key, so outputs for different radii
 * are kept apart.
 */
package com.belribex.anycam;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public final class RoundedCornersTransformation extends BitmapTransformation {
    private static float radius;

    public RoundedCornersTransformation(Context context) {
        super(context);
        // System density is used rather than the passed context's; for example, density 2.0 gives
        // a radius of 8 px.
        radius = Resources.getSystem().getDisplayMetrics().density * 4;
    }

    @Override
    public final String getId() {
        return getClass().getName() + Math.round(radius);
    }

    @Override
    protected final Bitmap transform(BitmapPool bitmapPool, Bitmap toTransform, int outWidth, int outHeight) {
        return roundCorners(bitmapPool, toTransform);
    }

    private static Bitmap roundCorners(BitmapPool bitmapPool, Bitmap source) {
        // A pooled bitmap of the source size is reused when available, otherwise a new one is
        // created. outWidth and outHeight are ignored.
        if (source == null) return null;

        Bitmap result = bitmapPool.get(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        // CLAMP shaders and a rect equal to the bitmap bounds keep each source pixel in place.
        // Only the anti-aliased rounded rectangle is drawn, so areas outside the corner curves are
        // left undrawn.
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);
        RectF rect = new RectF(0, 0, source.getWidth(), source.getHeight());
        canvas.drawRoundRect(rect, radius, radius, paint);
        return result;
    }
}
