/*
 * Wraps the system DownloadManager. enqueue first searches every download the manager reports for
 * the same URL and reuses it, otherwise it starts a new one into the chosen file; getRecord reads
 * the status and local URI of one id. DownloadListener reacts to the completion broadcast by
 * looking the id up through a fresh DownloadDatabase and passing a finished .apk file to
 * AppUpdater.install. Both queries close their Cursor in finally, whichever path returns.
 */
package com.belribex.anycam;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

/**
 * The downloads the system DownloadManager keeps for this app: starts a download once per URL and
 * reads back its state.
 */
public final class DownloadDatabase {

    /**
     * Set on .apk downloads so the file carries the package-archive type.
     */
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    private final DownloadManager manager;

    public DownloadDatabase(Context context) {
        this.manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Returns the id of a download of this URL that is running or done with its file still there;
     * otherwise starts a new download into dir/fileName (dir must be a path the DownloadManager
     * may write, e.g. the app's external files) and returns its id.
     *
     * @param title shown in the notification; null leaves the system's default
     */
    public long enqueue(String url, String dir, String title, String fileName) {
        File target = new File(dir, fileName);
        // Reuse avoids a second copy of the same file: a pending, running or paused download is
        // returned as it is.
        long existing = findDownload(url, target);
        if (existing != -1) {
            return existing;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationUri(Uri.fromFile(target));
        if (title != null) {
            request.setTitle(title);
        }
        if (fileName.endsWith(".apk")) {
            request.setMimeType(APK_MIME_TYPE);
        }
        // The notification stays visible while the download runs and after it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        return this.manager.enqueue(request);
    }

    /**
     * @return the state of the download, or null when the DownloadManager does not know the id
     */
    public DownloadRecord getRecord(long id) {
        Cursor cursor = this.manager.query(new DownloadManager.Query().setFilterById(id));
        if (cursor == null) {
            return null;
        }
        try {
            // An id the manager no longer holds gives an empty cursor, hence null.
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new DownloadRecord(
                cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)),
                cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)));
        } finally {
            cursor.close();
        }
    }

    private long findDownload(String url, File target) {
        Cursor cursor = this.manager.query(new DownloadManager.Query());
        if (cursor == null) {
            return -1;
        }
        try {
            // Scans in cursor order and returns the first usable match, so with several downloads
            // of one URL the earliest listed wins.
            while (cursor.moveToNext()) {
                if (!url.equals(cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)))) {
                    continue;
                }
                int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                // Failed downloads are skipped, and so are finished ones whose target file was
                // deleted, so that a new download replaces them.
                if (status == DownloadManager.STATUS_FAILED
                    || (status == DownloadManager.STATUS_SUCCESSFUL && !target.exists())) {
                    continue;
                }
                return cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
            }
            return -1;
        } finally {
            cursor.close();
        }
    }

    public static final class DownloadRecord {
        /** One of DownloadManager.STATUS_*. */
        public final int status;
        /**
         * Package-private; the listener reads it to find the downloaded file.
         */
        final String localUri;

        DownloadRecord(int status, String localUri) {
            this.status = status;
            this.localUri = localUri;
        }
    }

    /**
     * Hears the system's ACTION_DOWNLOAD_COMPLETE broadcast. A finished APK download is handed to
     * the package installer.
     */
    public abstract static class DownloadListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                return;
            }
            // -1 marks a missing extra, and then no lookup is made.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (id != -1) {
                onDownloadComplete(context, id);
            }
        }

        protected void onDownloadComplete(Context context, long id) {
            DownloadRecord record = new DownloadDatabase(context).getRecord(id);
            // Only a successful download whose local URI ends in .apk goes on to the installer;
            // the URI's path turns it back into a File.
            if (record == null || record.status != DownloadManager.STATUS_SUCCESSFUL
                || record.localUri == null || !record.localUri.endsWith(".apk")) {
                return;
            }
            AppUpdater.install(context, new File(Uri.parse(record.localUri).getPath()));
        }
    }
}
