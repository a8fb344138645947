/*
 * Reports whether a download given by URL, directory and file name has finished, by enqueueing it
 * through DownloadDatabase and checking the returned record for DownloadManager.STATUS_SUCCESSFUL.
 */
package com.belribex.anycam;

import android.app.DownloadManager;
import android.content.Context;

public final class DownloadChecker {

    private DownloadDatabase db;

    public DownloadChecker(Context context) {
        db = new DownloadDatabase(context);
    }

    /**
     * A missing record counts as not completed.
     */
    public final boolean isCompleted(String url, String path, String filename) {
        long id = db.enqueue(url, path, null, filename);
        DownloadDatabase.DownloadRecord record = db.getRecord(id);
        return record != null && record.status == DownloadManager.STATUS_SUCCESSFUL;
    }

}
