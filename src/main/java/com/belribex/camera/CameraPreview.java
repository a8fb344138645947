package com.belribex.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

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

    /** The surface the camera preview is drawn on; set by {@link #initPreview()}. */
    public SurfaceHolder previewSurface;

    private int cameraId;

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initPreview() {
        this.previewSurface = getHolder();
        // TODO(area B): follow the surface's created/changed/destroyed states.
    }

    public void onResume() {
        // TODO(area B): resume the preview surface.
    }

    public void onPause() {
        // TODO(area B): pause the preview surface.
    }

    public void stopPreview() {
        // TODO(area B): stop the running camera preview.
    }

    public int getCameraId() {
        return this.cameraId;
    }

    public void openCamera(int cameraId, CameraController.CameraStateCallback callback) {
        this.cameraId = cameraId;
        // TODO(area B): open the camera, hand it to CameraController and call onCameraOpened on the main thread.
    }

    public void release(boolean noPhotoSaved) {
        // TODO(area B): release the camera and call initScreenSize on the open callback.
    }

    public void destroy() {
        // TODO(area B): release the camera and free the preview surface.
    }

    public void switchCamera() {
        // TODO(area B): reopen with the other facing camera.
    }

    public void takePicture(PictureCallback callback) {
        // TODO(area B): take a picture and deliver it as a Bitmap on the main thread.
    }

    /**
     * Writes the bitmap as JPEG into dir and returns the file path, or null if writing failed.
     */
    public static String saveBitmap(String dir, Bitmap bitmap) {
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
