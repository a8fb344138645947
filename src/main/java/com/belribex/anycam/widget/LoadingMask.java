/*
 * Draws a translucent dark rectangle over part of the view, sized from a progress value against a
 * maximum.
 */
package com.belribex.anycam.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class LoadingMask extends View {
    private RectF bounds;
    private Paint paint;
    private int progress = 0;
    private int max = 100;

    public LoadingMask(Context context) {
        this(context, null);
    }

    public LoadingMask(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingMask(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        bounds = new RectF();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.DKGRAY);
        paint.setAlpha(128);
    }

    /**
     * Bounds are recomputed only here, from the current size, so a new max or a later size change
     * shows only after the next setProgress call.
     */
    public void setProgress(int value) {
        progress = value;
        updateBounds();
        invalidate();
    }

    public void setMax(int value) {
        max = value;
    }

    // The mask covers the area below the current progress line.
    private void updateBounds() {
        float top;
        // A max of zero or below puts top at the bottom edge, giving an empty rectangle and
        // avoiding a division by zero.
        if (max <= 0)
            top = getHeight();
        else
            top = (float) progress / max * getHeight();
        bounds.set(0.0F, top, getWidth(), getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(bounds, paint);
    }
}
