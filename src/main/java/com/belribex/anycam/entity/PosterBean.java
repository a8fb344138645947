/*
 * Carries a template's file, preview, size and music data, along with the download state that
 * TemplateFragment writes while fetching it. progress and downloading are set by code, and Gson
 * leaves them at 0 and false unless the JSON has those keys. All eleven fields travel through the
 * Parcel, so a copy sent in an Intent keeps its download state and assetsPath.
 */
package com.belribex.anycam.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One template of the server lists (read by Gson, so the field names are the JSON keys) and of
 * the edit screen's Intent extra and fragment arguments (Parcelable). The .wf file is named by the
 * last segment of {@code url}; {@code assetsPath} is set once a bundled copy is found.
 */
public class PosterBean implements Parcelable {

    /**
     * Its last segment also names the local .wf file, so two templates whose URLs end in the same
     * name share one local path.
     */
    private String url;
    /**
     * Compared with the MD5 of the downloaded file; on a mismatch the file is deleted.
     */
    private String md5;
    private String image;
    private String assetsPath;
    private String musicId;
    private String musicUrl;
    private String musicMd5;
    private int width;
    private int height;
    /**
     * Download progress 0..100 of the template file.
     */
    private int progress;
    private boolean downloading;

    public String getUrl() {
        return url;
    }

    public String getMd5() {
        return md5;
    }

    public String getImage() {
        return image;
    }

    public String getAssetsPath() {
        return assetsPath;
    }

    public void setAssetsPath(String assetsPath) {
        this.assetsPath = assetsPath;
    }

    public String getMusicId() {
        return musicId;
    }

    public String getMusicUrl() {
        return musicUrl;
    }

    public String getMusicMd5() {
        return musicMd5;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads the fields in this same order.
        dest.writeString(this.url);
        dest.writeString(this.md5);
        dest.writeString(this.image);
        dest.writeString(this.assetsPath);
        dest.writeString(this.musicId);
        dest.writeString(this.musicUrl);
        dest.writeString(this.musicMd5);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeInt(this.progress);
        // Written as a byte, 1 or 0; the reading constructor treats any non-zero byte as true.
        dest.writeByte(this.downloading ? (byte) 1 : (byte) 0);
    }

    public PosterBean() {
    }

    /**
     * Protected, so only CREATOR and subclasses build a poster from a Parcel.
     */
    protected PosterBean(Parcel in) {
        this.url = in.readString();
        this.md5 = in.readString();
        this.image = in.readString();
        this.assetsPath = in.readString();
        this.musicId = in.readString();
        this.musicUrl = in.readString();
        this.musicMd5 = in.readString();
        this.width = in.readInt();
        this.height = in.readInt();
        this.progress = in.readInt();
        this.downloading = in.readByte() != 0;
    }

    /**
     * Android looks up this field by the name CREATOR when unparcelling, so it has to stay public,
     * static and final.
     */
    public static final Parcelable.Creator<PosterBean> CREATOR = new Parcelable.Creator<PosterBean>() {
        @Override
        public PosterBean createFromParcel(Parcel source) {
            return new PosterBean(source);
        }

        @Override
        public PosterBean[] newArray(int size) {
            // Used for typed arrays of posters; every slot starts out null.
            return new PosterBean[size];
        }
    };
}
