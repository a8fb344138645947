package com.belribex.anycam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads image sizes and decodes images. OutOfMemoryError is never caught here: callers retry with
 * a larger sample size.
 */
public final class BitmapLoader {

    private BitmapLoader() {
    }

    /**
     * Width and height of an image file, [0, 0] when it does not decode.
     */
    public static List<Integer> getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(stripFileScheme(path), options);
        // BitmapFactory sets outWidth and outHeight to -1 when decoding fails, which toSize turns
        // into 0.
        return toSize(options);
    }

    /**
     * Like {@link #getImageSize(String)}, and a path that is not a file path is read from the
     * assets.
     */
    public static List<Integer> getImageSizeFromContext(Context context, String path) {
        if (path.startsWith("file://") || path.startsWith("/")) {
            return getImageSize(path);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = null;
        try {
            in = context.getAssets().open(path);
            BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            // unreadable: size stays 0 x 0
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        return toSize(options);
    }

    /**
     * Decodes the whole array with the given options; with inJustDecodeBounds only the bounds are
     * filled in.
     */
    public static Bitmap decodeByteArray(byte[] data, BitmapFactory.Options options) {
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private static List<Integer> toSize(BitmapFactory.Options options) {
        List<Integer> size = new ArrayList<Integer>(2);
        size.add(Math.max(options.outWidth, 0));
        size.add(Math.max(options.outHeight, 0));
        return size;
    }

    /** A path with the file URI scheme, or a plain one, as a plain path. */
    static String stripFileScheme(String path) {
        return path.startsWith("file://") ? path.substring(7) : path;
    }
}
