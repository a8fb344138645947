/*
 * Builds the File locations of downloaded filters, templates and cache entries below folders that
 * AppDirectories supplies; the two download folders are created on every call, the cache entry
 * never is.
 */
package com.belribex.anycam;

import android.content.Context;

import java.io.File;

/**
 * Folders of downloaded content. Filters and templates have folders of their own, because
 * FilterCache takes every file of its folder for a filter.
 */
public final class CacheFileUtils {

    private CacheFileUtils() {
    }

    /**
     * Downloaded filters, stored as "md5.wf".
     */
    public static File getDir(Context context) {
        File dir = new File(AppDirectories.getRootDir(context), "filter");
        // mkdirs returns false both when the folder already exists and when it cannot be made, so
        // its result is not checked and the File is returned either way.
        dir.mkdirs();
        return dir;
    }

    /**
     * Downloaded templates, stored under the template's own name.
     */
    public static File getCacheDir(Context context) {
        File dir = new File(AppDirectories.getRootDir(context), "template");
        dir.mkdirs();
        return dir;
    }

    /**
     * Cache entry (file or folder) of an encoded key; it need not exist.
     */
    public static File getCacheFile(Context context, String key) {
        return new File(AppDirectories.getCacheRoot(context), key);
    }
}
