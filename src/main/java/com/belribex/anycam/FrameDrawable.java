/*
 * Plays a FrameData as an animated Drawable. The constructor decodes frame 0. Visibility changes
 * call start or stop, and start schedules run through the drawable's callback. Each run moves to
 * the next index modulo the frame count, decodes that frame, redraws and schedules itself again.
 * Only the bitmap on screen is kept decoded; the other frames stay as bytes.
 */
package com.belribex.anycam;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Loops the frames of a {@link FrameData}, each for its duration, while visible. A frame that is
 * missing or does not decode keeps the previous one on screen.
 */
public final class FrameDrawable extends Drawable implements Animatable, Runnable {

    private final FrameData data;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final int frameCount;
    private int index;
    private Bitmap frame;
    private boolean running;

    public FrameDrawable(FrameData data) {
        this.data = data;
        // A null array gives zero frames. Otherwise the count is the shorter length, so neither
        // array is read past its end.
        this.frameCount = data.encodedFrames == null || data.durationsMs == null ? 0
                : Math.min(data.encodedFrames.length, data.durationsMs.length);
        if (this.frameCount > 0) {
            decodeFrame(0);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (this.frame != null) {
            // The frame is stretched to the bounds; the null source rectangle means the whole
            // bitmap.
            canvas.drawBitmap(this.frame, null, getBounds(), this.paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 tells the caller there is no intrinsic size until a frame has decoded.
        return this.frame != null ? this.frame.getWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return this.frame != null ? this.frame.getHeight() : -1;
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        if (visible) {
            start();
        } else {
            stop();
        }
        return changed;
    }

    @Override
    public void start() {
        // With 0 or 1 frames nothing is scheduled. The running check keeps a second start from
        // queuing another run.
        if (this.running || this.frameCount < 2) {
            return;
        }
        this.running = true;
        // The first change waits for the current frame's own duration.
        scheduleSelf(this, SystemClock.uptimeMillis() + this.data.durationsMs[this.index]);
    }

    @Override
    public void stop() {
        this.running = false;
        unscheduleSelf(this);
    }

    @Override
    public boolean isRunning() {
        return this.running;
    }

    /**
     * Shows the next frame and schedules the one after it.
     */
    @Override
    public void run() {
        if (!this.running) {
            return;
        }
        // The index wraps: with 3 frames, index 2 goes back to 0.
        this.index = (this.index + 1) % this.frameCount;
        decodeFrame(this.index);
        invalidateSelf();
        // The next run waits for the duration of the frame that is now shown.
        scheduleSelf(this, SystemClock.uptimeMillis() + this.data.durationsMs[this.index]);
    }

    private void decodeFrame(int i) {
        byte[] bytes = this.data.encodedFrames[i];
        if (bytes == null) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // A null result leaves the old bitmap, so the screen keeps the last frame that decoded.
        if (bitmap != null) {
            this.frame = bitmap;
        }
    }

    @Override
    public void setAlpha(int alpha) {
        this.paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
