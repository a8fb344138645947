/*
 * This FrameLayout clips the drawing of its children to a rounded rectangle. onSizeChanged
 * rebuilds one cached Path for each size, and dispatchDraw applies that path around the children's
 * drawing. The layout's own background is drawn by View.draw before dispatchDraw, so the clip does
 * not apply to it.
 */
package com.belribex.anycam.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout whose children are clipped to a rectangle with rounded corners (6dp).
 */
public class RoundFrameLayout extends FrameLayout {

    /**
     * The radius is in dp and is turned into pixels once, in the constructor. With a density of 2
     * it becomes 12px.
     */
    private static final float RADIUS_DP = 6.0f;

    /**
     * The path is reused across sizes, so dispatchDraw never allocates anything.
     */
    private final Path clipPath = new Path();

    private final RectF bounds = new RectF();

    private float radius;

    public RoundFrameLayout(Context context) {
        this(context, null);
    }

    public RoundFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.radius = RADIUS_DP * context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.bounds.set(0, 0, w, h);
        // The reset is needed because addRoundRect appends to the path. Without it, an old outline
        // would stay in the path after a resize.
        this.clipPath.reset();
        this.clipPath.addRoundRect(this.bounds, this.radius, this.radius, Path.Direction.CW);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Saving and restoring to this count keeps the clip from reaching any drawing done after
        // the children.
        int save = canvas.save();
        canvas.clipPath(this.clipPath);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }
}
