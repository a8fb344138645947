package com.belribex.anycam;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.cameras.livephoto.R;

import java.io.File;
import java.io.IOException;

/**
 * Downloads the update APK to {@link StoragePaths#getApkPath()}, checks its MD5 and opens the
 * package installer.
 */
public final class AppUpdater {

    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    private AppUpdater() {
    }

    /**
     * An APK already at the path with the expected MD5 is installed without downloading again.
     * A failed download, or one whose MD5 differs, shows R.string.db and is not installed.
     */
    public static void downloadApk(String url, final Context context, final String md5) {
        final String apkPath = StoragePaths.getApkPath();
        if (new File(apkPath).exists() && FileUtils2.md5(apkPath).equals(md5)) {
            install(context, apkPath);
            return;
        }
        FileDownloader.download(url, new HttpCallback.FileDownloadCallback(apkPath) {
            @Override
            public void onSuccess(int code, Object response) {
                if (response != null && FileUtils2.md5(apkPath).equals(md5)) {
                    install(context, apkPath);
                } else {
                    new File(apkPath).delete();
                    Toast.makeText(context, R.string.db, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(IOException ex) {
                Toast.makeText(context, R.string.db, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private static void install(Context context, String apkPath) {
        // TODO(area J): from Android 7 a file:// Uri may not leave the app; hand the APK over through
        // a FileProvider (support-v4) declared in the manifest.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), APK_MIME_TYPE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
