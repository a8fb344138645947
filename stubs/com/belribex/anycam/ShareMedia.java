/*
 * A small stand-in for the share SDK's media item: the file to share, with the title and
 * description ShareAction puts on the share intent.
 */
package com.belribex.anycam;

public final class ShareMedia {

    private final String path;
    private String title;
    private String description;

    public ShareMedia(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The system share sheet draws its own preview of the file, so the thumbnail is not used.
     */
    public void setThumb(ShareThumb thumb) {
    }
}
