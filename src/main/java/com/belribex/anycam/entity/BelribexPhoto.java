/*
 * Pairs a sticker's source file with the AnimationCover view that shows it. The id and name can
 * only be set, while the path and the cover can also be read back.
 */
package com.belribex.anycam.entity;

import com.belribex.anycam.AnimationCover;

/**
 * A sticker placed on the canvas: where it came from and the view that shows it.
 */
public class BelribexPhoto {

    private String photoId;
    private String photoName;
    private String photoPath;
    /**
     * Holds the view itself, so the view and its context stay reachable for as long as this bean
     * is kept.
     */
    private AnimationCover cover;

    public void setPhotoId(String photoId) {
        this.photoId = photoId;
    }

    public void setPhotoName(String photoName) {
        this.photoName = photoName;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public AnimationCover getCover() {
        return cover;
    }

    public void setCover(AnimationCover cover) {
        this.cover = cover;
    }
}
