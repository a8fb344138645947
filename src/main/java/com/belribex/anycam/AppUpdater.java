/*
 * Gets the update APK to a fixed path and hands it to the system installer. downloadApk checks the
 * file already there against the expected MD5 and installs at once on a match; otherwise it goes
 * through a DownloadChecker. install builds a Uri that suits the Android version and starts the
 * installer activity.
 */
package com.belribex.anycam;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.cameras.livephoto.R;

import java.io.File;

/**
 * Downloads the update APK with the system DownloadManager to {@link StoragePaths#getApkPath()} and
 * opens the package installer on it: at once when it is already there with the expected MD5, else
 * when the download completes (DownloadDatabase.DownloadListener).
 */
public final class AppUpdater {

    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    /** The FileProvider the manifest declares (res/xml/share_paths.xml). */
    private static final String FILE_PROVIDER_AUTHORITY = "com.cameras.livephoto.fileprovider";

    private AppUpdater() {
    }

    /**
     * Starts the download unless it is running; a finished one whose MD5 differs is fetched again.
     * A download that cannot start shows R.string.db.
     */
    public static void downloadApk(String url, Context context, String md5) {
        File apk = new File(StoragePaths.getApkPath());
        // The comparison uses String.equals, so it is case-sensitive: the expected MD5 must match
        // FileUtils.md5's letter case.
        if (apk.exists() && FileUtils.md5(apk.getPath()).equals(md5)) {
            install(context, apk);
            return;
        }
        try {
            // Any exception from creating or querying the checker ends up in the toast below.
            DownloadChecker checker = new DownloadChecker(context);
            if (checker.isCompleted(url, apk.getParent(), apk.getName())) {
                // finished, but not the expected file
                apk.delete();
                checker.isCompleted(url, apk.getParent(), apk.getName());
            }
        } catch (Exception e) {
            // no download manager, bad url or unwritable folder
            Toast.makeText(context, R.string.db, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the package installer on the APK; from Android 7 a file:// Uri may not leave the app,
     * so it goes through the FileProvider.
     */
    static void install(Context context, File apk) {
        // Below Android 7 a plain file Uri is allowed; from 7 on, the FileProvider authority must
        // match the manifest declaration, or getUriForFile throws.
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, apk)
                : Uri.fromFile(apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, APK_MIME_TYPE);
        // NEW_TASK lets a non-activity context start the installer; the read grant lets the
        // installer open the content Uri.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
