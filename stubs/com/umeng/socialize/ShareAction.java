/*
 * A small stand-in for the share SDK's share request: it sends the file and text with the
 * platform's own share intent (ACTION_SEND through a chooser) and reports to the UMShareListener. The file is handed over as a content URI of
 * the support FileProvider with authority "<package>.fileprovider" (manifest provider with
 * res/xml/share_paths.xml).
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.belribex.anycam.ShareMedia;
import com.belribex.anycam.SharePlatform;

import java.io.File;

public final class ShareAction {

    private final Activity activity;
    private SharePlatform platform;
    private ShareMedia media;
    private String text;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SharePlatform platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withMedia(ShareMedia media) {
        this.media = media;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Opens the share sheet; any failure (no file provider, no app to take it) goes to onError.
     */
    public void share() {
        try {
            File file = new File(this.media.getPath());
            Uri uri = FileProvider.getUriForFile(this.activity, this.activity.getPackageName() + ".fileprovider", file);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType(mimeType(file.getName()));
            send.putExtra(Intent.EXTRA_STREAM, uri);
            String body = this.text != null ? this.text : this.media.getDescription();
            if (body != null) {
                send.putExtra(Intent.EXTRA_TEXT, body);
            }
            if (this.media.getTitle() != null) {
                send.putExtra(Intent.EXTRA_SUBJECT, this.media.getTitle());
            }
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            this.activity.startActivity(Intent.createChooser(send, this.media.getTitle()));
            if (this.listener != null) {
                // This is reported as soon as the chooser starts, before anything is shared.
                // Umeng's ShareAction calls onResult only after the chosen platform reports the
                // share done, and reports a cancelled share separately.
                this.listener.onResult(this.platform);
            }
        } catch (RuntimeException e) {
            if (this.listener != null) {
                this.listener.onError(this.platform, e);
            }
        }
    }

    private static String mimeType(String fileName) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type != null ? type : "*/*";
    }
}
