/*
 * Every value arrives as a String, so callers parse scale, screen and andscreen themselves and
 * must expect null or non-numeric text. stickers is null when its key is missing from the file.
 */
package com.belribex.anycam.entity;

import java.util.List;

/**
 * Sticker template (Gson). Numbers come as text: scale, screen (the width the template was laid
 * out for, required), andscreen (optional width that overrides it); idDelBackground "1" sizes the
 * stickers to the screen.
 */
public class TuleEdtData {

    private String scale;
    private String screen;
    private String andscreen;
    private String idDelBackground;
    private List<TuleEdtStickers> stickers;

    public String getScale() {
        return scale;
    }

    public String getScreen() {
        return screen;
    }

    public String getAndscreen() {
        return andscreen;
    }

    public String getIdDelBackground() {
        return idDelBackground;
    }

    public List<TuleEdtStickers> getStickers() {
        return stickers;
    }
}
