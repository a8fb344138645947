/*
 * Robolectric sends Camera's static count and info calls and takePicture here, so code under test
 * sees two fixed cameras and gets a decodable JPEG. In takePicture, ShadowCamera handles the
 * shutter and raw callbacks. The JPEG is built here from the camera's current picture size and
 * reaches its callback through a task posted to the main looper, not through a direct call.
 */
package com.belribex.camera;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the camera device, registered for every run in robolectric.properties: Robolectric's
 * camera shadow on a phone with a back camera (id 0, sensor turned 90 degrees) and a front camera
 * (id 1, 270 degrees), whose takePicture posts to the JPEG callback a JPEG of a plain grey frame of
 * the picture size, so a taken photo is really decoded.
 */
@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {

    /**
     * Robolectric fills this with the Camera this shadow backs. takePicture reads its parameters
     * and passes it to onPictureTaken.
     */
    @RealObject
    private Camera camera;

    @Implementation
    protected static int getNumberOfCameras() {
        return 2;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        // The accepted ids 0 and 1 match the count of 2 above. Changing that count means changing
        // this check and both mappings below.
        if (cameraId < 0 || cameraId > 1) {
            throw new RuntimeException("Unknown camera ID");
        }
        info.facing = cameraId == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = cameraId == 0 ? 90 : 270;
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback jpeg) {
        // ShadowCamera gets null for the JPEG callback, so it cannot call it as well. Only the
        // posted task below delivers JPEG bytes.
        super.takePicture(shutter, raw, null);
        if (jpeg != null) {
            Camera.Size size = this.camera.getParameters().getPictureSize();
            Bitmap frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.GRAY);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            // as on a device, the picture comes later, on the main looper that opened the camera
            new Handler(Looper.getMainLooper()).post(() -> jpeg.onPictureTaken(out.toByteArray(), this.camera));
        }
    }
}
