/*
 * Clips what its children draw to a path. On every frame dispatchDraw scales the path from an
 * 800-unit-wide space to the current width and clips the canvas before the children are drawn. In
 * perspective mode drawChild skips each ImageView child, while the other children are still drawn
 * inside the shape.
 */
package com.belribex.anycam;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A template shape: its children are clipped to an SVG path given in a space 800 units wide,
 * scaled evenly to the layer's width.
 */
public class PathLayer extends FrameLayout {

    /**
     * Reused on every draw as the transform target, so the caller's path is never changed.
     */
    private final Path scaledPath = new Path();
    private final Matrix matrix = new Matrix();
    private Path path;
    private boolean perspective;

    public PathLayer(Context context) {
        super(context);
    }

    public void setPath(Path path) {
        this.path = path;
        invalidate();
    }

    /**
     * A perspective (see-through) shape holds no photo: only its colour fill is drawn, and what
     * lies beneath shows through it.
     */
    public void setPerspective(boolean perspective) {
        this.perspective = perspective;
        invalidate();
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // In perspective mode every ImageView child is skipped, and false is returned for it.
        return !(this.perspective && child instanceof ImageView) && super.drawChild(canvas, child, drawingTime);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Without a path, or before layout gives a width, the children are drawn unclipped.
        if (this.path == null || getWidth() == 0) {
            super.dispatchDraw(canvas);
            return;
        }
        // A width of 1080 gives a scale of 1.35, so the point (800, 400) maps to (1080, 540);
        // using one factor on both axes keeps the shape's proportions.
        float scale = getWidth() / 800.0f;
        this.matrix.setScale(scale, scale);
        this.path.transform(this.matrix, this.scaledPath);
        // Saving and restoring around the clip keeps it from limiting anything drawn after this
        // layer.
        int saveCount = canvas.save();
        canvas.clipPath(this.scaledPath);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
