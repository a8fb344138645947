/*
 * Setters exist only for url, musicId, md5 and assetsPath, which are the fields needed to build a
 * track by hand. TemplateFragment does exactly that for a template's music before asking
 * MusicAdapter for the local path.
 */
package com.belribex.anycam.entity;

/**
 * One background-music track (read by Gson, so the field names are the JSON keys). The local
 * file is named {@code <musicId>_<md5><ext of url>}; {@code assetsPath} is set once a bundled
 * copy is found under {@code music/<musicId>/}.
 */
public class MusicInfo {

    private String url;
    private String musicId;
    private String md5;
    private String image;
    /**
     * Cover thumbnail, relative to the assets folder.
     */
    private String thumbnailPath;
    private String name;
    /**
     * Null until set, so a freshly parsed track never points to a bundled copy.
     */
    private String assetsPath;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMusicId() {
        return musicId;
    }

    public void setMusicId(String musicId) {
        this.musicId = musicId;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getImage() {
        return image;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public String getName() {
        return name;
    }

    public String getAssetsPath() {
        return assetsPath;
    }

    public void setAssetsPath(String assetsPath) {
        this.assetsPath = assetsPath;
    }
}
