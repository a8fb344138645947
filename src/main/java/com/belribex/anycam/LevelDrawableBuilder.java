/*
 * A fluent builder of level-list drawables: create, then addLevel for each drawable, then into an
 * ImageView.
 */
package com.belribex.anycam;

import android.content.Context;
import android.graphics.drawable.LevelListDrawable;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

/**
 * Builds a {@link LevelListDrawable}: each added drawable gets the next level, from 0.
 */
public final class LevelDrawableBuilder {

    private final LevelListDrawable drawable = new LevelListDrawable();
    private int level;

    private LevelDrawableBuilder() {
    }

    public static LevelDrawableBuilder create() {
        return new LevelDrawableBuilder();
    }

    public LevelDrawableBuilder addLevel(Context context, int drawableRes) {
        // Each drawable covers a single level, its own index, so a view shows the n-th added
        // drawable at level n.
        this.drawable.addLevel(this.level, this.level, ContextCompat.getDrawable(context, drawableRes));
        this.level++;
        return this;
    }

    public void into(ImageView imageView) {
        imageView.setImageDrawable(this.drawable);
    }
}
