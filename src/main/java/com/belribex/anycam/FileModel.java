/*
 * Holds a photo path; equals and hashCode compare only the path, null matching null, so models of
 * one path are interchangeable keys.
 */
package com.belribex.anycam;

/**
 * Glide model of a local photo file.
 */
public final class FileModel {

    public final String path;

    public FileModel(String path) {
        this.path = path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FileModel && (this.path == null ? ((FileModel) o).path == null
                : this.path.equals(((FileModel) o).path));
    }

    @Override
    public int hashCode() {
        return this.path == null ? 0 : this.path.hashCode();
    }
}
