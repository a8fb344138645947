/*
 * Gives the music folder below the AppDirectories root; unlike CacheFileUtils, it makes no mkdirs
 * call.
 */
package com.belribex.anycam;

import android.content.Context;

import java.io.File;

/**
 * Where downloaded background music is kept (the name notwithstanding, it holds no filters).
 */
public final class FilterDirectory {

    /**
     * The {@code music} folder below the app root; it may not exist yet.
     */
    public static File getDirectory(Context context) {
        return new File(AppDirectories.getRootDir(context), "music");
    }
}
