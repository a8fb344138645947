/*
 * Checks whether a picture path still names something usable, a decodable file or an asset that
 * opens.
 */
package com.belribex.anycam;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Checks of the picture a screen works on.
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    /**
     * True while the picture can still be used: a file path ("/..." or "file://...") must name a
     * readable file whose bounds decode; any other path must be an asset that opens.
     *
     * @param flag passed as false by every caller; the check does not depend on it
     */
    public static boolean checkPicPath(Context context, String path, boolean flag) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        if (path.startsWith("file://") || path.startsWith("/")) {
            File file = new File(path.startsWith("file://") ? path.substring(7) : path);
            if (!file.isFile() || !file.canRead()) {
                return false;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Only the header is read, into outWidth and outHeight. A file that is not an image
            // does not leave both sizes positive.
            BitmapFactory.decodeFile(file.getPath(), options);
            return options.outWidth > 0 && options.outHeight > 0;
        }
        try {
            InputStream in = context.getAssets().open(path);
            // The stream is only opened and closed right away; nothing is read from it.
            in.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
