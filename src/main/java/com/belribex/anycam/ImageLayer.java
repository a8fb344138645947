/*
 * A photo layer whose pan and zoom are held in the ImageView matrix. setBitmap and each size
 * change centre-crop the photo with fitBitmap. Touch moves go through track and keepCovering,
 * which hold the zoom between the minimum cover scale and MAX_ZOOM times it, and keep the cover
 * area from setRect filled. updateBitmap swaps in another bitmap. With needBitmapTrans it rescales
 * the matrix by the size ratio, so the user's framing survives.
 */
package com.belribex.anycam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A photo inside a template shape; an editable one is panned and zoomed by the user. The photo
 * always covers the layer: it is zoomed no smaller than that and no more than {@link #MAX_ZOOM}
 * times that size.
 */
public class ImageLayer extends ImageView {

    /**
     * Told when the layer is touched.
     */
    public interface OnMotionEventListener {
        void onMotionEvent();
    }

    /**
     * The limit is a factor on the least scale that still covers, not on the bitmap's own size.
     */
    private static final float MAX_ZOOM = 4.0f;

    private final Matrix matrix = new Matrix();
    private final float[] values = new float[9];
    private final RectF bounds = new RectF();
    private OnMotionEventListener motionEventListener;
    private Bitmap bitmap;
    /**
     * Read only by updateBitmap.
     */
    private boolean needBitmapTrans;
    private boolean editable;
    private int bitmapBlurType;
    private boolean initLayout;
    /**
     * Cover sizes are kept as a share of the layer, from 0 to 1, so keepCovering can apply them to
     * the size at hand.
     */
    private float coverShareX = 1.0f;
    private float coverShareY = 1.0f;
    /**
     * The pointer centre and mean spread from the last tracked event. Each move scales and pans
     * relative to these.
     */
    private float lastFocusX;
    private float lastFocusY;
    private float lastSpan;

    public ImageLayer(Context context) {
        super(context);
    }

    public void setMotionEventListener(OnMotionEventListener listener) {
        this.motionEventListener = listener;
    }

    /**
     * With true, a bitmap of another size given to {@link #updateBitmap(Bitmap)} (a blurred or
     * scaled copy) is mapped to the place and size the old one had, so the user's pan and zoom
     * stay.
     */
    public void setNeedBitmapTrans(boolean needBitmapTrans) {
        this.needBitmapTrans = needBitmapTrans;
    }

    /**
     * Whether the user may pan and zoom the photo.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Which source the layer shows: 0 plain bitmap, 1 blurred main bitmap, 2 blurred template
     * bitmap.
     */
    public void setBitmapBlurType(int bitmapBlurType) {
        this.bitmapBlurType = bitmapBlurType;
    }

    /**
     * Shows the bitmap centre-cropped to the layer.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        setImageBitmap(bitmap);
        fitBitmap();
    }

    /**
     * With true, the next {@link #updateBitmap(Bitmap)} fits the bitmap afresh.
     */
    public void setInitLayout(boolean initLayout) {
        this.initLayout = initLayout;
    }

    /**
     * Swaps the bitmap and keeps the user's matrix, unless a fresh layout was asked for.
     */
    public void updateBitmap(Bitmap bitmap) {
        Bitmap old = this.bitmap;
        this.bitmap = bitmap;
        if (this.needBitmapTrans && !this.initLayout && old != null && bitmap != null
                && (old.getWidth() != bitmap.getWidth() || old.getHeight() != bitmap.getHeight())) {
            // preScale works in bitmap units. For an old bitmap of 1000x800 and a new one of
            // 250x200, it scales by 4 and 4, so the new bitmap fills the same screen rectangle.
            this.matrix.set(getImageMatrix());
            this.matrix.preScale((float) old.getWidth() / bitmap.getWidth(),
                    (float) old.getHeight() / bitmap.getHeight());
            setImageBitmap(bitmap);
            setImageMatrix(this.matrix);
            return;
        }
        setImageBitmap(bitmap);
        // Without a fresh layout the old matrix stays, even when the bitmap size changed.
        if (this.initLayout) {
            this.initLayout = false;
            fitBitmap();
        }
    }

    /**
     * Sets the pan and zoom limits: for a layer of width x height, the photo keeps covering the
     * coverWidth x coverHeight area at its centre. The area is kept as a share of the layer, so it
     * follows later size changes; sizes of 0 (a layer not laid out yet) mean the whole layer.
     */
    public void setRect(int width, int height, int coverWidth, int coverHeight) {
        // A cover wider than the layer is clamped to the full width. For example, width 400 and
        // coverWidth 300 give 0.75.
        this.coverShareX = width > 0 && coverWidth > 0 ? Math.min(1.0f, (float) coverWidth / width) : 1.0f;
        this.coverShareY = height > 0 && coverHeight > 0 ? Math.min(1.0f, (float) coverHeight / height) : 1.0f;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Each size change fits the photo afresh, so the user's pan and zoom are lost.
        fitBitmap();
    }

    /**
     * One finger pans, two or more also zoom about their centre.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && this.motionEventListener != null) {
            // The listener hears ACTION_DOWN even when the layer is not editable.
            this.motionEventListener.onMotionEvent();
        }
        if (!this.editable) {
            return false;
        }
        if (action == MotionEvent.ACTION_MOVE && this.bitmap != null) {
            // The previous centre and spread are saved before track overwrites them with this
            // event's values.
            float span = this.lastSpan;
            float focusX = this.lastFocusX;
            float focusY = this.lastFocusY;
            track(event, -1);
            this.matrix.set(getImageMatrix());
            // A zoom is applied only when both events had two or more pointers. Otherwise a span
            // of 0 marks a one-finger pan.
            if (span > 0 && this.lastSpan > 0) {
                float zoom = this.lastSpan / span;
                this.matrix.postScale(zoom, zoom, this.lastFocusX, this.lastFocusY);
            }
            // The pan follows how far the pointer centre moved.
            this.matrix.postTranslate(this.lastFocusX - focusX, this.lastFocusY - focusY);
            keepCovering(this.matrix);
            setImageMatrix(this.matrix);
        } else if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            track(event, -1);
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            // The lifting pointer is left out, so the centre does not jump when one of several
            // fingers goes up.
            track(event, event.getActionIndex());
        }
        return true;
    }

    /**
     * Records the centre of the pointers (but the one at skipIndex) and their mean distance to it.
     */
    private void track(MotionEvent event, int skipIndex) {
        float sumX = 0;
        float sumY = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skipIndex) {
                sumX += event.getX(i);
                sumY += event.getY(i);
                count++;
            }
        }
        this.lastFocusX = sumX / count;
        this.lastFocusY = sumY / count;
        float spanSum = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skipIndex) {
                spanSum += (float) Math.hypot(event.getX(i) - this.lastFocusX, event.getY(i) - this.lastFocusY);
            }
        }
        // With one pointer the span is 0, which onTouchEvent treats as no zoom.
        this.lastSpan = count > 1 ? spanSum / count : 0;
    }

    /**
     * Bounds the zoom and moves the photo back over the cover area.
     */
    private void keepCovering(Matrix m) {
        float coverWidth = getWidth() * this.coverShareX;
        float coverHeight = getHeight() * this.coverShareY;
        // This is the least scale that fills the cover area. For a 400x400 cover and an 800x600
        // bitmap it is max(0.5, 0.667) = 0.667, and MAX_ZOOM allows up to 2.667.
        float minScale = Math.max(coverWidth / this.bitmap.getWidth(), coverHeight / this.bitmap.getHeight());
        m.getValues(this.values);
        float scale = this.values[Matrix.MSCALE_X];
        float bounded = Math.max(minScale, Math.min(scale, minScale * MAX_ZOOM));
        if (bounded != scale) {
            // The correction scales about the layer centre, and the translation below then fixes
            // any gap that this opens.
            m.postScale(bounded / scale, bounded / scale, getWidth() / 2.0f, getHeight() / 2.0f);
        }
        this.bounds.set(0, 0, this.bitmap.getWidth(), this.bitmap.getHeight());
        m.mapRect(this.bounds);
        float left = (getWidth() - coverWidth) / 2.0f;
        float top = (getHeight() - coverHeight) / 2.0f;
        // A photo edge inside the cover area is pushed back out. If the mapped left is at 10 and
        // the cover's left at 0, dx is -10.
        float dx = Math.min(0, left - this.bounds.left) + Math.max(0, left + coverWidth - this.bounds.right);
        float dy = Math.min(0, top - this.bounds.top) + Math.max(0, top + coverHeight - this.bounds.bottom);
        m.postTranslate(dx, dy);
    }

    private void fitBitmap() {
        if (this.bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // The larger of the two ratios fills both sides. For a 400x300 layer and an 800x800 bitmap
        // the scale is 0.5, which gives 400x400 centred with a -50 vertical offset.
        float scale = Math.max((float) getWidth() / this.bitmap.getWidth(),
                (float) getHeight() / this.bitmap.getHeight());
        Matrix fit = new Matrix();
        fit.setScale(scale, scale);
        fit.postTranslate((getWidth() - this.bitmap.getWidth() * scale) / 2.0f,
                (getHeight() - this.bitmap.getHeight() * scale) / 2.0f);
        setImageMatrix(fit);
    }
}
