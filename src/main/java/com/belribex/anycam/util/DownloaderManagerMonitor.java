/*
 * Extends the download-complete callback so that, after the inherited handling runs, each
 * completed download's id is passed to AdStatistics.track.
 */
package com.belribex.anycam.util;

import android.content.Context;

import com.belribex.anycam.AdStatistics;
import com.belribex.anycam.DownloadDatabase;

public class DownloaderManagerMonitor extends DownloadDatabase.DownloadListener{
    @Override
    protected final void onDownloadComplete(Context context, long download_id) {
        super.onDownloadComplete(context, download_id);
        AdStatistics.track(download_id);
    }
}
