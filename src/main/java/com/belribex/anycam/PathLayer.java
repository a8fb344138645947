package com.belribex.anycam;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.widget.FrameLayout;

/**
 * A template shape: its children are clipped to an SVG path given in a space 800 units wide.
 */
public class PathLayer extends FrameLayout {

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

    public void setPerspective(boolean perspective) {
        // TODO(area D): draw a perspective shape as the template asks.
        this.perspective = perspective;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (this.path == null || getWidth() == 0) {
            super.dispatchDraw(canvas);
            return;
        }
        float scale = getWidth() / 800.0f;
        this.matrix.setScale(scale, scale);
        this.path.transform(this.matrix, this.scaledPath);
        int saveCount = canvas.save();
        canvas.clipPath(this.scaledPath);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
