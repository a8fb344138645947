package com.belribex.anycam;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileUtils {

  /**
   * 复制单个文件
   *
   * @param context Context
   * @param oldPath String 原文件路径 如：sdcard/aa.txt
   * @param newPath String 复制后路径 如：sdcard/bb/cc.txt
   * @return false when the copy could not be made
   */
  public static boolean copyFile(Context context, String oldPath, String newPath) {

    try {
      File file = new File(newPath);
      // Only the file itself is created. A missing parent directory makes this throw, and the
      // catch below abandons the copy and returns false.
      if (!file.exists()) {
        file.createNewFile();
      }

      InputStream inputStream = null;

      if (oldPath.startsWith("file://") || oldPath.startsWith("/")) {
        inputStream = new FileInputStream(BitmapLoader.stripFileScheme(oldPath));
      } else {
        try {
          inputStream = context.getResources().getAssets().open(oldPath);
        } catch (IOException ignored) {
        }
      }

      try (InputStream in = inputStream; FileOutputStream fs = new FileOutputStream(newPath)) {
        byte[] buffer = new byte[1444];
        int byteRead = 0;
        while ((byteRead = in.read(buffer)) != -1) {
          fs.write(buffer, 0, byteRead);
        }
      }
      return true;
    } catch (Exception e) {
      System.out.println("复制单个文件操作出错");
      e.printStackTrace();
      return false;
    }
  }

  /**
   * 删除文件夹所有内容
   *
   * @param file 目录
   */
  public static void deleteRecursively(File file) {
    if (file.exists()) {
      // Children are deleted first because File.delete fails on a non-empty directory.
      if (file.isDirectory()) {
        for (File f : file.listFiles()) {
          deleteRecursively(f);
        }
      }
      file.delete();
    }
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
    deleteRecursively(new File(path));
  }

  /**
   * MD5 hex of the file's content; "" when it cannot be read.
   */
  public static String md5(String path) {
    return CryptoUtils.calculateMd5(new File(path));
  }
}
