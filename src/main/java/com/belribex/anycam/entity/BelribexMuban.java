/*
 * Plain holder of one path, which is set and read back through its accessor pair.
 */
package com.belribex.anycam.entity;

/**
 * A sticker template to load: the path of its .wf file.
 */
public class BelribexMuban {

    private String wfPath;

    public String getWfPath() {
        return wfPath;
    }

    public void setWfPath(String wfPath) {
        this.wfPath = wfPath;
    }
}
