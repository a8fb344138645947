/*
 * Draws a circular progress ring, with a full circle in one color as the track and an arc in a
 * second color on top whose sweep follows the stored percentage; sizing comes from the view width
 * and a 6 dp stroke computed once at construction.
 */
package com.belribex.anycam.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.belribex.anycam.DensityUtils;

public class DrawHookView extends View
{

    private Paint paint;
    private int reservedFirst = 0;
    private int reservedSecond = 0;
    private int reservedThird = 0;
    private int progress = 0;
    private int reservedFourth = 0;
    private RectF arcBounds;
    private int strokeWidth;
    
    public DrawHookView(Context context)
    {
        this(context, null);
    }

    public DrawHookView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public DrawHookView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initPaint();
    }
    
    private void initPaint()
    {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor("#ff4048fd"));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStrokeJoin(Paint.Join.ROUND);
        arcBounds = new RectF();
        strokeWidth = DensityUtils.dpToPx(getContext(), 6.0F);
    }
    
    /**
     * Only stores the value, so the arc changes at the next onDraw; the value is read as a percent
     * of a full turn.
     */
    public void setProgress(int value)
    {
        progress = value;
    }
    
    public int getProgress()
    {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        paint.setStrokeWidth(strokeWidth);
        // Example: a width of 100 px with an 18 px stroke gives radius 32, so arcBounds spans 17
        // to 83 on both axes.
        int radius = -strokeWidth + getWidth() / 2;
        int arcStart = getWidth() / 2 - radius - 1;
        int arcEnd = getWidth() / 2 + radius + 1;
        arcBounds.set(arcStart, arcStart, arcEnd, arcEnd);
        paint.setColor(Color.parseColor("#FFE1E2E4"));
        float centerX = getWidth() / 2;
        // Both center coordinates come from the width, so the drawing assumes a square view.
        float centerY = getWidth() / 2;
        canvas.drawCircle(centerX, centerY, radius, paint);
        paint.setColor(Color.parseColor("#ff4048fd"));
        // The math is done in integers before conversion: progress 25 gives 90 degrees, and
        // progress 33 gives 118 after truncation.
        float sweepAngle = 360 * progress / 100;
        // Starting at 270 degrees puts the arc's start at the top, and it sweeps clockwise.
        canvas.drawArc(arcBounds, 270.0F, sweepAngle, false, paint);
    }
}
