/*
 * Works out the app's folders and creates each one on request, returning it either as a File or as
 * an absolute path. Each method tries external storage first and falls back to internal or
 * app-owned storage when that returns null or cannot be written. getRootDir is the shared base for
 * the fallbacks of the other methods.
 */
package com.belribex.anycam;

import android.content.Context;
import android.os.Environment;

import com.cameras.livephoto.R;

import java.io.File;

/**
 * Where the app keeps its files. Work files live in the app's own external storage (internal
 * storage when none is mounted); saved videos go to the shared Movies folder. The folder names
 * added here contain no "_", because template names are split on "_" over their whole path.
 */
public final class AppDirectories {

    private AppDirectories() {
    }

    /**
     * App root: gifImg, sticker, noMusicVideo.mp4 and the download folders lie below it.
     */
    public static File getRootDir(Context context) {
        // getExternalFilesDir returns null when no external storage is available, which leads to
        // the internal files folder.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        // The result of mkdirs is ignored: it is false for a folder that already exists, and
        // callers only need the path.
        dir.mkdirs();
        return dir;
    }

    /**
     * Folder of the camera's pictures (the capture folder lies below it).
     */
    public static File getStorageDir(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(getRootDir(context), Environment.DIRECTORY_PICTURES);
        }
        dir.mkdirs();
        return dir;
    }

    /**
     * Folder of the saved videos: the app's folder in the shared Movies directory, or the app's
     * own Movies folder when the shared one cannot be written.
     */
    public static String getVideoDir(Context context) {
        // The subfolder name is the string resource R.string.cx.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                context.getString(R.string.cx));
        // mkdirs is false both on failure and for an existing folder, so an existing, writable
        // folder is still accepted.
        if (!dir.mkdirs() && !(dir.isDirectory() && dir.canWrite())) {
            dir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            if (dir == null) {
                dir = new File(getRootDir(context), Environment.DIRECTORY_MOVIES);
            }
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * Root of files that may be rebuilt at any time (the poster folder lies below it).
     */
    public static String getCacheRoot(Context context) {
        // Like the other methods, this falls back to internal storage when no external cache
        // exists.
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
