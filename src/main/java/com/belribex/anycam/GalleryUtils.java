/*
 * Finds the newest picture in the MediaStore, sorting by date added and reading the file path of
 * the first row.
 */
package com.belribex.anycam;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

/**
 * Queries of the device's photo gallery.
 */
public final class GalleryUtils {

    private GalleryUtils() {
    }

    /**
     * The file path of the newest image in the MediaStore, or null when there is none or the
     * gallery cannot be read.
     */
    public static String getLatestImagePath(Context context) {
        String[] projection = new String[] { MediaStore.Images.Media.DATA };
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            // moveToFirst is false for an empty result, and the method then returns null.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
            return null;
        } catch (SecurityException e) {
            // no storage permission
            return null;
        } finally {
            // The finally block closes the cursor on every path, including the return inside the
            // try.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
