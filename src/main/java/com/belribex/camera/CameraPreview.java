/*
 * This class wraps the android.hardware.Camera API in a SurfaceView. openCamera, switchCamera and
 * closeCamera keep at most one open Camera, and they hand it with its CameraInfo to
 * CameraController, which starts the preview and gives the rotation for pictures. The surface
 * callback restarts the preview each time the surface is recreated, so onPause and onResume only
 * toggle visibility. initPreview must run first, or surface events are never heard. takePicture
 * decodes the camera's JPEG inside its callback through decodePicture, and saveBitmap writes any
 * bitmap to a file.
 */
package com.belribex.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.belribex.anycam.CameraController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Camera preview surface: opens, switches and releases the camera and takes pictures.
 */
public class CameraPreview extends SurfaceView {

    /**
     * Delivers a taken picture.
     */
    public interface PictureCallback {
        void onPictureTaken(Bitmap bitmap);
    }

    /** Longest side a taken picture is decoded to, at least where the camera allows: the surface's 1280. */
    private static final int PICTURE_SIZE = 1280;

    /** The surface the camera preview is drawn on; set by {@link #initPreview()}. */
    public SurfaceHolder previewSurface;

    /**
     * This is the id last passed to openCamera. It is kept even when opening that id failed.
     */
    private int cameraId;
    /**
     * This is null after closeCamera or after a failed open. Every method that uses it checks for
     * null first.
     */
    private Camera camera;
    /**
     * This decides which facing switchCamera looks for and whether takePicture mirrors the
     * picture. A failed open leaves the previous value in place.
     */
    private boolean frontCamera;
    /**
     * This receives onCameraOpened and onCameraClosed. switchCamera passes it on to the new
     * camera.
     */
    private CameraController.CameraStateCallback stateCallback;

    /**
     * The preview runs on the surface while it exists: restarted on it when it is created, stopped
     * when it goes.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override public void surfaceCreated(SurfaceHolder holder) {
            // Without an open camera there is nothing to restart. Stopping first lets
            // CameraController move the preview to the new holder before it starts again.
            if (camera != null) {
                camera.stopPreview();
                CameraController.setPreviewSurface(holder);
                CameraController.startPreview();
            }
        }

        @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // the surface has a fixed size; the camera scales its preview to it
        }

        @Override public void surfaceDestroyed(SurfaceHolder holder) {
            // The camera stays open; only the preview stops. surfaceCreated starts it again once
            // the view is visible.
            stopPreview();
        }
    };

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initPreview() {
        this.previewSurface = getHolder();
        // Until this registration, visibility changes never reach the camera.
        this.previewSurface.addCallback(this.surfaceCallback);
    }

    /**
     * Shows the surface again; the preview restarts on it once it is created.
     */
    public void onResume() {
        setVisibility(View.VISIBLE);
    }

    /**
     * Hides the surface, which frees it while the screen is away.
     */
    public void onPause() {
        setVisibility(View.INVISIBLE);
    }

    public void stopPreview() {
        if (this.camera != null) {
            this.camera.stopPreview();
        }
    }

    public int getCameraId() {
        return this.cameraId;
    }

    /**
     * Opens the camera, closing the one open before, hands it to CameraController and tells the
     * callback whether it faces front. Nothing is told when the camera cannot be opened.
     */
    public void openCamera(int cameraId, CameraController.CameraStateCallback callback) {
        // The close runs before the new callback is stored, so onCameraClosed for the old camera
        // goes to the old callback.
        closeCamera();
        this.cameraId = cameraId;
        this.stateCallback = callback;
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(cameraId, info);
            this.camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            // no such camera, or it is in use or not allowed
            return;
        }
        // The facing comes from the info filled before the open succeeded.
        this.frontCamera = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // The camera and its info are handed over together. closeCamera later passes null for
        // both.
        CameraController.setCamera(this.camera, info);
        if (callback != null) {
            callback.onCameraOpened(this.frontCamera);
        }
    }

    /**
     * Releases the camera and tells the callback it closed. The flag is true while no photo has
     * been saved from this screen; the camera is released the same way either way.
     */
    public void release(boolean noPhotoSaved) {
        closeCamera();
    }

    /**
     * Releases the camera and lets go of the surface and the callback.
     */
    public void destroy() {
        closeCamera();
        // closeCamera runs while stateCallback is still set, so the last onCameraClosed is still
        // delivered before the callback is cleared.
        getHolder().removeCallback(this.surfaceCallback);
        this.previewSurface = null;
        this.stateCallback = null;
    }

    /**
     * Reopens with the first camera facing the other way; stays when there is none.
     */
    public void switchCamera() {
        // For example, with the front camera open the search is for CAMERA_FACING_BACK, and the
        // lowest id facing back is opened.
        int facing = this.frontCamera ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                // openCamera closes the current camera first. If there is no matching id, the loop
                // ends and the current camera stays open as it was.
                openCamera(id, this.stateCallback);
                return;
            }
        }
    }

    /**
     * Takes a picture and hands it over upright, as the preview shows it (a front picture
     * mirrored), on the thread that opened the camera. Nothing happens without an open camera.
     */
    public void takePicture(final PictureCallback callback) {
        if (this.camera == null) {
            return;
        }
        // Both values are captured now, so switching cameras before the picture arrives does not
        // change how this picture is turned.
        final int rotation = CameraController.getPictureRotation();
        final boolean mirror = this.frontCamera;
        try {
            this.camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override public void onPictureTaken(byte[] data, Camera camera) {
                    // taking a picture stops the preview
                    CameraController.startPreview();
                    // When the data is null or cannot be decoded, decodePicture returns null and
                    // the caller's callback is not called.
                    Bitmap bitmap = decodePicture(data, rotation, mirror);
                    if (bitmap != null) {
                        callback.onPictureTaken(bitmap);
                    }
                }
            });
        } catch (RuntimeException e) {
            // a picture is still being taken, or the preview is not running
        }
    }

    private void closeCamera() {
        if (this.camera == null) {
            return;
        }
        // The preview is stopped before release. The controller is then cleared so that it keeps
        // no released camera.
        this.camera.stopPreview();
        this.camera.release();
        this.camera = null;
        CameraController.setCamera(null, null);
        if (this.stateCallback != null) {
            this.stateCallback.onCameraClosed();
        }
    }

    /**
     * Decodes the camera's JPEG, halved while its longest side stays at least PICTURE_SIZE, then
     * turned by rotation degrees and mirrored if asked. Null when the data is no image.
     */
    private static Bitmap decodePicture(byte[] data, int rotation, boolean mirror) {
        if (data == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This first pass reads only the size. For bytes that cannot be decoded, outWidth and
        // outHeight stay at -1, so the sample size remains 1 and the second decode returns null.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int longest = Math.max(options.outWidth, options.outHeight);
        options.inSampleSize = 1;
        // Example with a side of 4000: 4000/2 = 2000 is at least 1280, so the sample size becomes
        // 2; 4000/4 = 1000 is not, so the loop stops and the decoded side is 2000. A side of 1280
        // gives 640 on the first test and stays at 1.
        while (longest / (options.inSampleSize * 2) >= PICTURE_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // When no turn is needed, the decoded bitmap is returned as is, with no copy.
        if (bitmap == null || (rotation == 0 && !mirror)) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        if (mirror) {
            // The scale comes after the rotation, so the mirror flips the image left to right as
            // it appears upright. createBitmap moves the transformed bounds back to the origin, so
            // no translate is needed.
            matrix.postScale(-1, 1);
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Writes the bitmap as JPEG into dir and returns the file path, or null if writing failed.
     */
    public static String saveBitmap(String dir, Bitmap bitmap) {
        // The file is named by the current time in milliseconds.
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        OutputStream out = null;
        try {
            // A directory that is missing makes this throw FileNotFoundException, which is an
            // IOException, so the method returns null.
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        } finally {
            // The stream is closed in finally on both paths. A failure while closing is ignored
            // because the result has already been chosen.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
