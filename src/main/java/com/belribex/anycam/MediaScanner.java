/*
 * Hands one saved file to the system media scanner so that the gallery and other apps can list it.
 */
package com.belribex.anycam;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Makes a saved file visible to the gallery and other apps.
 */
public final class MediaScanner {

    /**
     * Asks the system media scanner to index one file; the MIME type is taken from its extension.
     */
    public static void scanFile(Context context, String path) {
        // No completion callback is given, so callers never learn when indexing finishes.
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
    }
}
