/*
 * Spins its image with a handler loop, in which a runnable sets the rotation, advances it by a
 * step and reposts itself after a delay while the view is attached. Attaching starts the loop, and
 * detaching cancels it and drops the handler and runnable.
 */
package com.belribex.anycam.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

public class LoadingView extends ImageView {
    private Handler handler;
    private float rotationStep = 0.0F;
    private long rate = 0L;
    private float currentRotation = 0.0F;
    private Runnable rotateRunnable;

    public LoadingView(Context context) {
        super(context);
        initRotation();
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRotation();
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initRotation();
    }

    private void initRotation() {
        handler = new Handler();
        rotateRunnable = new Runnable() {
            @Override
            public final void run() {
                LoadingView.this.setRotation(currentRotation);
                currentRotation = currentRotation + rotationStep;
                // The wrap resets to zero rather than carrying over, so a step of 25 from 350
                // jumps to 0, not 15.
                if (currentRotation >= 360.0F)
                    currentRotation = 0.0F;
                handler.postDelayed(rotateRunnable, rate);
            }
        };
        // The defaults give 30 degrees every 60 ms, or twelve frames per turn; reattaching runs
        // this method again and restores them, dropping any earlier setStep or setRate values.
        rotationStep = 30.0F;
        rate = 60L;
    }

    public void setStep(float step) {
        rotationStep = step;
    }

    public void setRate(long delayMillis) {
        rate = delayMillis;
    }

    public void setProgress(float rotation) {
        currentRotation = rotation;
    }

    private void startRotation() {
        // Clearing pending posts first keeps a single loop running if start is called again.
        stopRotation();
        handler.postDelayed(rotateRunnable, rate);
    }

    private void stopRotation() {
        handler.removeCallbacks(rotateRunnable);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (handler == null)
            initRotation();
        startRotation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopRotation();
        handler = null;
        rotateRunnable = null;
    }
}
