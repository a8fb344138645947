/*
 * A sticker view placed on a container and kept centred at position, with its width, height and
 * rotation held in public fields. The constructors build an image child and four empty corner
 * views, then updateLayout sizes and places the whole cover. onTouchEvent runs a small state
 * machine (NONE, DRAG, HANDLE, PINCH): dragging moves position, while the handle and pinch
 * gestures go through startScaling and scaleAndRotate to change size and rotation. After each
 * change it lays out again and reports to the listener through send.
 */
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
 * its centre. One finger drags it; the bottom-right handle (under the host's move button) or two
 * fingers scale and rotate it about its centre. Actions are reported to the
 * {@link StickerActionListener} with the cover as {@code msg.obj}: 2 touched (selected), 5 delete,
 * 17 mirror, 23 edit, 33 scaling/rotating starts, 34 it ends, 44 moved or resized.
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

    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int HANDLE = 2;
    private static final int PINCH = 3;

    /**
     * The side of each corner view and the padding added to the cover; in total it adds one handle
     * size to each dimension, half on each side.
     */
    private final int handleSize;
    private StickerActionListener callBack;
    /**
     * The gesture in progress, set on finger down and reset to NONE when any finger lifts.
     */
    private int mode = NONE;
    /**
     * Screen coordinates of the last drag point. Raw coordinates are used because the cover moves
     * under the finger, which would shift its local coordinates.
     */
    private float lastX;
    private float lastY;
    /** Start of a scale/rotate gesture: distance, angle in the container, size and rotation. */
    private float startDistance;
    private float startAngle;
    private int startWidth;
    private int startHeight;
    private float startRotation;

    /**
     * A template sticker: the placeholder is shown at viewW x viewH, centred at (centerX, centerY);
     * sampleX and sampleY are the factors the placeholder was sampled down by. takePhoto is the
     * template's "enable" flag; nothing in the app puts a photo into a sticker, so it is not used.
     */
    public AnimationCover(String path, Context context, Bitmap placeholder, int centerX, int centerY,
            float angleDeg, float sampleX, float sampleY, float viewW, float viewH, int alpha,
            boolean takePhoto) {
        super(context);
        // The handle size is fixed at 50 dp here; the other constructor takes it in pixels.
        this.handleSize = DensityUtils.dpToPx(context, 50.0f);
        init(path, placeholder, centerX, centerY, angleDeg, (int) viewW, (int) viewH);
        // This must follow init, because setViewAlpha writes to the image view that init creates.
        setViewAlpha(alpha);
    }

    /**
     * A user sticker, its longer side half the container width, centred in the container's top
     * square.
     */
    public AnimationCover(String path, Context context, Bitmap bitmap, int handleSizePx, int containerWidth) {
        super(context);
        this.handleSize = handleSizePx;
        // Example: a 1000 px container and a 400x200 bitmap give fit = 500 / 400 = 1.25, so a
        // 500x250 sticker centred at (500, 500).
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
        // FIT_XY stretches the bitmap to exactly width x height, so resizing only has to change
        // the layout params.
        ImageView image = new ImageView(getContext());
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        image.setImageBitmap(bitmap);
        LayoutParams imageParams = new LayoutParams(w, h);
        imageParams.addRule(CENTER_IN_PARENT);
        addView(image, imageParams);
        this.imageView = image;
        // The corner views have no listeners, so touches on them fall through to this cover's
        // onTouchEvent. The bottom-right area is found by position there, not through this view.
        this.topLeftView = addHandle(ALIGN_PARENT_LEFT, ALIGN_PARENT_TOP);
        this.topRightView = addHandle(ALIGN_PARENT_RIGHT, ALIGN_PARENT_TOP);
        this.bottomLeftView = addHandle(ALIGN_PARENT_LEFT, ALIGN_PARENT_BOTTOM);
        this.bottomRightView = addHandle(ALIGN_PARENT_RIGHT, ALIGN_PARENT_BOTTOM);
        // View rotation pivots on the view's centre by default, and the cover is centred on
        // position, so the sticker turns about position.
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
     * Places the cover, image plus handle area, centred at {@link #position}. It is laid out at once,
     * so getLeft() and getTop() already tell the new place to the listener that hears the move.
     */
    private void updateLayout() {
        this.imageView.getLayoutParams().width = this.width;
        this.imageView.getLayoutParams().height = this.height;
        // Example: a 200x100 image with 50 px handles at position (300, 400) gives a 250x150 cover
        // with left margin 175 and top margin 325.
        LayoutParams params = new LayoutParams(this.width + this.handleSize, this.height + this.handleSize);
        params.leftMargin = Math.round(this.position.x) - params.width / 2;
        params.topMargin = Math.round(this.position.y) - params.height / 2;
        setLayoutParams(params);
        // Measuring and laying out at once, rather than waiting for the next layout pass, updates
        // the bounds before send(44) runs.
        measure(MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY));
        layout(params.leftMargin, params.topMargin, params.leftMargin + params.width,
                params.topMargin + params.height);
    }

    public void setCallBack(StickerActionListener callBack) {
        this.callBack = callBack;
    }

    /**
     * Sets the image's alpha, 0..100.
     */
    public void setViewAlpha(int alpha) {
        this.alpha = alpha;
        this.imageView.setAlpha(alpha / 100.0f);
    }

    public float getViewWidth() {
        return this.width;
    }

    public float getViewHeight() {
        return this.height;
    }

    /**
     * The bounds of the rotated image in container coordinates: [left, top, right, bottom].
     */
    public List<Integer> getLeftAndTop() {
        // The unrotated image rectangle, without the handle padding, is rotated about the centre,
        // and mapRect then returns its axis-aligned bounds. Example: 200x100 at (300, 400) turned
        // 90 degrees gives [250, 300, 350, 500].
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
        // Negating the current scale toggles the mirror, so a second call restores the image.
        this.imageView.setScaleX(-this.imageView.getScaleX());
        send(17);
    }

    /**
     * Dragging moves the sticker. A touch that starts on the bottom-right handle, or a second
     * finger, scales and rotates it about its centre instead.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            this.lastX = event.getRawX();
            this.lastY = event.getRawY();
            send(2);
            // getX and getY are in the cover's own unrotated coordinates, so the test finds the
            // bottom-right handle square whatever the rotation is.
            if (event.getX() >= getWidth() - this.handleSize && event.getY() >= getHeight() - this.handleSize) {
                // The vector runs from the cover's centre to the finger, so the scale follows how
                // far the finger is from the centre.
                startScaling(HANDLE, event.getX() - getWidth() / 2.0f, event.getY() - getHeight() / 2.0f);
            } else {
                this.mode = DRAG;
            }
            return true;
        case MotionEvent.ACTION_POINTER_DOWN:
            // Pinching starts only from a plain drag with exactly two fingers; a second finger
            // during a handle gesture is ignored.
            if (event.getPointerCount() == 2 && this.mode == DRAG) {
                startScaling(PINCH, event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
            }
            return true;
        case MotionEvent.ACTION_MOVE:
            if (this.mode == DRAG) {
                this.position.offset(event.getRawX() - this.lastX, event.getRawY() - this.lastY);
                this.lastX = event.getRawX();
                this.lastY = event.getRawY();
            } else if (this.mode == HANDLE) {
                scaleAndRotate(event.getX() - getWidth() / 2.0f, event.getY() - getHeight() / 2.0f);
            } else if (this.mode == PINCH && event.getPointerCount() >= 2) {
                scaleAndRotate(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
            } else {
                return true;
            }
            updateLayout();
            send(44);
            return true;
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (this.mode == HANDLE || this.mode == PINCH) {
                send(34);
            }
            // A finger left of a pinch stops the gesture rather than jumping into a drag.
            this.mode = NONE;
            return true;
        default:
            return true;
        }
    }

    /**
     * Starts scaling from a vector in the cover's own (rotated) coordinates: from the centre to the
     * handle finger, or between two fingers.
     */
    private void startScaling(int gesture, float dx, float dy) {
        this.mode = gesture;
        // The floor of 1 keeps the later division in scaleAndRotate finite when the gesture starts
        // at the centre or with the fingers together.
        this.startDistance = Math.max(1.0f, (float) Math.hypot(dx, dy));
        this.startAngle = containerAngle(dx, dy);
        this.startWidth = this.width;
        this.startHeight = this.height;
        this.startRotation = this.rotation;
        send(33);
    }

    private void scaleAndRotate(float dx, float dy) {
        // The ratio of the current distance to the start distance scales the start size. Example:
        // the distance grows from 100 to 150, so a 200x80 sticker becomes 300x120.
        float factor = (float) Math.hypot(dx, dy) / this.startDistance;
        this.width = Math.max(1, Math.round(this.startWidth * factor));
        this.height = Math.max(1, Math.round(this.startHeight * factor));
        // The rotation is the start rotation plus the change in the vector's angle in the
        // container. Example: a start angle of 75 that is now 95 turns a 30 degree sticker to 50
        // degrees.
        this.rotation = this.startRotation + containerAngle(dx, dy) - this.startAngle;
        setRotation(this.rotation);
    }

    /** The angle, in degrees, of a vector in the cover's coordinates, seen in the container. */
    private float containerAngle(float dx, float dy) {
        // The cover's local axes are turned by the current rotation, so adding it converts a local
        // angle to the container's frame. Example: 45 degrees locally at rotation 30 is 75 degrees
        // in the container.
        return (float) Math.toDegrees(Math.atan2(dy, dx)) + this.rotation;
    }

    private void send(int what) {
        if (this.callBack == null) {
            return;
        }
        // The message is delivered at once through a direct call, not posted to a Handler, and it
        // carries this cover so one listener can serve many stickers.
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = this;
        this.callBack.handleMessage(msg, what);
    }
}
