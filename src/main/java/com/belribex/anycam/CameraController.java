/*
 * Keeps one open Camera, its CameraInfo and the host Activity in static fields, so any screen
 * drives the same camera through static calls. setCamera, and setActivity for rotation, come
 * first; every other call does nothing while the camera is null. Each parameter change reads the
 * camera's Parameters, edits them and writes them back with setParameters, since edits to the read
 * copy have no effect until then. prepareCamera combines the sensor orientation with the display
 * rotation, and frames flow once a surface is set and startPreview is called.
 */
package com.belribex.anycam;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * Static access to the open {@link Camera}: flash, focus, preview size and preview surface.
 */
public final class CameraController {

    /**
     * Camera state callback: {@code onCameraOpened} after a camera opened, {@code onCameraClosed}
     * after it closed.
     */
    public interface CameraStateCallback {
        void onCameraOpened(boolean frontCamera);

        void onCameraClosed();
    }

    /** The camera CameraPreview opened, and its facing and sensor orientation; null when closed. */
    private static Camera camera;
    private static Camera.CameraInfo cameraInfo;
    /**
     * Source of the display rotation; while it is null, pictures are rotated as if the display
     * were unrotated and prepareCamera does nothing.
     */
    private static Activity activity;

    private CameraController() {
    }

    /**
     * Called by CameraPreview when it opens a camera, and with nulls when it releases it.
     */
    public static void setCamera(Camera camera, Camera.CameraInfo cameraInfo) {
        CameraController.camera = camera;
        CameraController.cameraInfo = cameraInfo;
    }

    public static void autoFocus(Camera.AutoFocusCallback callback) {
        if (camera == null) {
            return;
        }
        try {
            camera.autoFocus(callback);
        } catch (RuntimeException e) {
            // autoFocus throws while the preview is not running
        }
    }

    /**
     * Mode 0 turns the flash off, any other mode turns the torch on (or the flash, on a camera
     * without torch).
     */
    public static void setFlashMode(int mode) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        String flashMode = mode == 0 ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH;
        // Falls back from torch to plain flash only for a non-zero mode: supported modes off, on
        // and auto with mode 1 give "on"; when neither mode is supported, or the camera reports no
        // flash modes, nothing is written.
        if (modes != null && mode != 0 && !modes.contains(flashMode)) {
            flashMode = Camera.Parameters.FLASH_MODE_ON;
        }
        if (modes != null && modes.contains(flashMode)) {
            parameters.setFlashMode(flashMode);
            camera.setParameters(parameters);
        }
    }

    public static void setActivity(Activity activity) {
        CameraController.activity = activity;
    }

    /**
     * Turns the preview upright on the activity's display; a front preview is mirrored by the
     * camera, so it turns the other way.
     */
    public static void prepareCamera() {
        if (camera == null || activity == null) {
            return;
        }
        int rotation = getPictureRotation();
        // Front example: sensor orientation 270 on an unrotated display gives rotation 270, and
        // the mirrored preview is set to (360 - 270) % 360 = 90.
        camera.setDisplayOrientation(isFrontCamera() ? (360 - rotation) % 360 : rotation);
    }

    /**
     * Clockwise degrees that turn the open camera's picture upright on the display (before a front
     * picture is mirrored); 0 without an open camera.
     */
    public static int getPictureRotation() {
        if (cameraInfo == null) {
            return 0;
        }
        // The display's rotation constants run from 0 to 3 in quarter turns, hence the
        // multiplication by 90.
        int degrees = activity == null ? 0 : activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        if (isFrontCamera()) {
            return (cameraInfo.orientation + degrees) % 360;
        }
        // Back example: orientation 90 on a display turned one quarter gives (90 - 90 + 360) % 360
        // = 0; the added 360 keeps the value non-negative before the modulo.
        return (cameraInfo.orientation - degrees + 360) % 360;
    }

    private static boolean isFrontCamera() {
        return cameraInfo != null && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * The supported preview size closest in area to the 1280 x 720 surface, or null.
     */
    public static Camera.Size getPreviewSize() {
        if (camera == null) {
            return null;
        }
        Camera.Size best = null;
        for (Camera.Size size : camera.getParameters().getSupportedPreviewSizes()) {
            // The target area is 921600 pixels: 960 x 720 (off by 230400) beats 1920 x 1080 (off
            // by 1152000); the strict less-than keeps the earlier of two equally close sizes.
            if (best == null || Math.abs(size.width * size.height - 1280 * 720)
                    < Math.abs(best.width * best.height - 1280 * 720)) {
                best = size;
            }
        }
        return best;
    }

    public static void setPreviewSize(Camera.Size size) {
        if (camera == null || size == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(size.width, size.height);
        camera.setParameters(parameters);
    }

    public static void setFocusMode(String focusMode) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFocusModes();
        if (modes != null && modes.contains(focusMode)) {
            parameters.setFocusMode(focusMode);
            camera.setParameters(parameters);
        }
    }

    public static void setPreviewSurface(SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void startPreview() {
        if (camera != null) {
            camera.startPreview();
        }
    }
}
