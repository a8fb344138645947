/*
 * Computes the app's storage paths once, in a static initializer, from the application instance
 * and string resources. rootDir comes from AppDirectories, and photoDir and the log path are
 * rootDir joined to a resource segment with "/". videoDir and picturesDir are the same resource
 * string, used as is with no root prefix.
 */
package com.belribex.anycam;

import com.cameras.livephoto.R;

//about:Application storage directories definition
public final class AppPaths {

    public static final String rootDir;

    public static final String photoDir;

    public static String videoDir;

    public static String picturesDir;

    static {
        // Runs on first use of AppPaths, so BelribexApplication.instance must already be set.
        rootDir = AppDirectories.getRootDir(BelribexApplication.instance).getAbsolutePath();
        // This must follow the rootDir assignment, because getPhotoDir reads rootDir; run any
        // earlier, the path would start with "null/".
        photoDir = getPhotoDir();
        videoDir = getVideoDir();
        picturesDir = getPicturesDir();
    }

    private static String getPicturesDir() {
        return BelribexApplication.instance.getString(R.string.cx);
    }

    private static String getVideoDir() {
        return BelribexApplication.instance.getString(R.string.cx);
    }

    private static String getPhotoDir() {
        return rootDir + "/" + BelribexApplication.instance.getString(R.string.cu);
    }

    public static String getLogDir() {
        return rootDir + "/" + BelribexApplication.instance.getString(R.string.cz);
    }

}
