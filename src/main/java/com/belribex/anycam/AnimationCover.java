package com.belribex.anycam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Arrays;
import java.util.List;

/**
 * A sticker on the sticker container: its image with a corner handle area around it, placed by
 * its centre. Actions are reported to the {@link StickerActionListener} with the cover as
 * {@code msg.obj}: 5 delete, 17 mirror, 23 edit, 44 moved.
 */
public class AnimationCover extends RelativeLayout {

    /**
     * Receives the sticker's actions.
     */
    public interface StickerActionListener {
        void handleMessage(Message msg, int what);
    }

    public boolean animated;
    public boolean isCurrent;
    /** 0..100 */
    public int alpha = 100;
    /** Degrees. */
    public float rotation;
    /** The centre, in container coordinates. */
    public PointF position;
    public String path;
    public View imageView;
    public int width;
    public int height;
    public View topLeftView;
    public View topRightView;
    public View bottomLeftView;
    public View bottomRightView;

    private final int handleSize;
    private StickerActionListener callBack;
    private float lastX;
    private float lastY;

    /**
     * A template sticker: the placeholder is shown at viewW x viewH, centred at (centerX, centerY);
     * sampleX and sampleY are the factors the placeholder was sampled down by.
     */
    public AnimationCover(String path, Context context, Bitmap placeholder, int centerX, int centerY,
            float angleDeg, float sampleX, float sampleY, float viewW, float viewH, int alpha,
            boolean takePhoto) {
        super(context);
        // TODO(area E): let the user put a photo into a template sticker that takes one (takePhoto).
        this.handleSize = DensityUtils.dpToPx(context, 50.0f);
        init(path, placeholder, centerX, centerY, angleDeg, (int) viewW, (int) viewH);
        setViewAlpht(alpha);
    }

    /**
     * A user sticker, its longer side half the container width, centred in the container's top
     * square.
     */
    public AnimationCover(String path, Context context, Bitmap bitmap, int handleSizePx, int containerWidth) {
        super(context);
        this.handleSize = handleSizePx;
        float fit = containerWidth / 2.0f / Math.max(bitmap.getWidth(), bitmap.getHeight());
        init(path, bitmap, containerWidth / 2, containerWidth / 2, 0.0f,
                Math.round(bitmap.getWidth() * fit), Math.round(bitmap.getHeight() * fit));
    }

    private void init(String path, Bitmap bitmap, int centerX, int centerY, float angleDeg, int w, int h) {
        this.path = path;
        this.position = new PointF(centerX, centerY);
        this.rotation = angleDeg;
        this.width = w;
        this.height = h;
        ImageView image = new ImageView(getContext());
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        image.setImageBitmap(bitmap);
        LayoutParams imageParams = new LayoutParams(w, h);
        imageParams.addRule(CENTER_IN_PARENT);
        addView(image, imageParams);
        this.imageView = image;
        this.topLeftView = addHandle(ALIGN_PARENT_LEFT, ALIGN_PARENT_TOP);
        this.topRightView = addHandle(ALIGN_PARENT_RIGHT, ALIGN_PARENT_TOP);
        this.bottomLeftView = addHandle(ALIGN_PARENT_LEFT, ALIGN_PARENT_BOTTOM);
        this.bottomRightView = addHandle(ALIGN_PARENT_RIGHT, ALIGN_PARENT_BOTTOM);
        setRotation(angleDeg);
        updateLayout();
    }

    private View addHandle(int horizontalRule, int verticalRule) {
        View handle = new View(getContext());
        LayoutParams params = new LayoutParams(this.handleSize, this.handleSize);
        params.addRule(horizontalRule);
        params.addRule(verticalRule);
        addView(handle, params);
        return handle;
    }

    /**
     * Places the cover, image plus handle area, centred at {@link #position}.
     */
    private void updateLayout() {
        LayoutParams params = new LayoutParams(this.width + this.handleSize, this.height + this.handleSize);
        params.leftMargin = Math.round(this.position.x) - params.width / 2;
        params.topMargin = Math.round(this.position.y) - params.height / 2;
        setLayoutParams(params);
    }

    public void setCallBack(StickerActionListener callBack) {
        this.callBack = callBack;
    }

    /**
     * Sets the image's alpha, 0..100.
     */
    public void setViewAlpht(int alpha) {
        this.alpha = alpha;
        this.imageView.setAlpha(alpha / 100.0f);
    }

    public float getReallyViewWith() {
        return this.width;
    }

    public float getReallyViewHight() {
        return this.height;
    }

    /**
     * The bounds of the rotated image in container coordinates: [left, top, right, bottom].
     */
    public List<Integer> getLeftAndTop() {
        RectF bounds = new RectF(this.position.x - this.width / 2.0f, this.position.y - this.height / 2.0f,
                this.position.x + this.width / 2.0f, this.position.y + this.height / 2.0f);
        Matrix matrix = new Matrix();
        matrix.setRotate(this.rotation, this.position.x, this.position.y);
        matrix.mapRect(bounds);
        return Arrays.asList(Math.round(bounds.left), Math.round(bounds.top), Math.round(bounds.right),
                Math.round(bounds.bottom));
    }

    public void onDelete() {
        send(5);
    }

    public void onEdit() {
        send(23);
    }

    public void onMirror() {
        this.imageView.setScaleX(-this.imageView.getScaleX());
        send(17);
    }

    /**
     * Dragging moves the sticker; each touch reports 44 so its controls and wrapper follow.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // TODO(area E): rotate and scale with the corner handles; report 33/34 for undo/redo.
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            this.lastX = event.getRawX();
            this.lastY = event.getRawY();
            send(44);
            return true;
        case MotionEvent.ACTION_MOVE:
            this.position.offset(event.getRawX() - this.lastX, event.getRawY() - this.lastY);
            this.lastX = event.getRawX();
            this.lastY = event.getRawY();
            updateLayout();
            send(44);
            return true;
        default:
            return true;
        }
    }

    private void send(int what) {
        if (this.callBack == null) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = this;
        this.callBack.handleMessage(msg, what);
    }
}
