package com.belribex.anycam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A photo inside a template shape; an editable one is panned and zoomed by the user.
 */
public class ImageLayer extends ImageView {

    /**
     * Told when the layer is touched.
     */
    public interface OnMotionEventListener {
        void onMotionEvent();
    }

    private OnMotionEventListener motionEventListener;
    private Bitmap bitmap;
    private boolean needBitmapTrans;
    private boolean editable;
    private int bitmapBlurType;
    private boolean initLayout;

    public ImageLayer(Context context) {
        super(context);
    }

    public void setMotionEventListener(OnMotionEventListener listener) {
        this.motionEventListener = listener;
    }

    public void setNeedBitmapTrans(boolean needBitmapTrans) {
        // TODO(area D): honour needBitmapTrans when the user matrix is applied.
        this.needBitmapTrans = needBitmapTrans;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * 0 plain bitmap, 1 blurred main bitmap, 2 blurred template bitmap.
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
        this.bitmap = bitmap;
        setImageBitmap(bitmap);
        if (this.initLayout) {
            this.initLayout = false;
            fitBitmap();
        }
    }

    public void setRect(int left, int top, int right, int bottom) {
        // TODO(area D): use the given bounds for the pan and zoom limits.
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitBitmap();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && this.motionEventListener != null) {
            this.motionEventListener.onMotionEvent();
        }
        // TODO(area D): pan and pinch-zoom the image matrix while editable.
        return this.editable;
    }

    private void fitBitmap() {
        if (this.bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scale = Math.max((float) getWidth() / this.bitmap.getWidth(),
                (float) getHeight() / this.bitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - this.bitmap.getWidth() * scale) / 2.0f,
                (getHeight() - this.bitmap.getHeight() * scale) / 2.0f);
        setImageMatrix(matrix);
    }
}
