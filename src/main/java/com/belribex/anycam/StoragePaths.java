/*
 * Builds fixed file paths from the root folder that AppDirectories returns for the application
 * instance; getApkPath appends update.apk to that folder.
 */
package com.belribex.anycam;

/**
 * Fixed file locations below the app's root folder.
 */
public final class StoragePaths {

    private StoragePaths() {
    }

    /**
     * @return where the update APK is downloaded to, in the app's root folder
     */
    public static String getApkPath() {
        return AppDirectories.getRootDir(BelribexApplication.instance) + "/update.apk";
    }
}
