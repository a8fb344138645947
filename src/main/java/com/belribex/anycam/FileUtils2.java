package com.belribex.anycam;

import java.io.File;
import java.io.IOException;

/**
 * Folder and checksum helpers over plain paths.
 */
public final class FileUtils2 {

    private FileUtils2() {
    }

    /**
     * Creates the folder and its parents when missing.
     *
     * @throws IOException when the folder does not exist afterwards
     */
    public static void prepareDirectory(String path) throws IOException {
        File dir = new File(path);
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Cannot create directory " + path);
        }
    }

    /**
     * Deletes the folder with everything in it; a missing folder is left as it is.
     */
    public static void deleteDirectory(String path) {
        FileUtils.deleteRecursively(new File(path));
    }

    /**
     * MD5 hex of the file's content; "" when it cannot be read.
     */
    public static String md5(String path) {
        return CryptoUtils.calculateMd5(new File(path));
    }
}
