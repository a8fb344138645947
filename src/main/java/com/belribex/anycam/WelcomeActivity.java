/*
 * Decides the start path in onCreate. When every permission is already granted, it sets the static
 * flag and moves on at once. Otherwise it requests the permissions and waits for
 * onRequestPermissionsResult, which sets the flag from the answer and moves on the same way. Both
 * paths end in openMainScreen, which finishes this screen so that Back does not return to it.
 */
package com.belribex.anycam;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Launcher screen: asks for the camera and storage permissions, records the answer and opens the
 * main screen, whatever the answer was.
 */
public class WelcomeActivity extends Activity {

    /**
     * Checked in the result callback, so answers to other requests are ignored.
     */
    private static final int REQUEST_PERMISSIONS = 1;

    private static final String[] PERMISSIONS = new String[] {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /** True once every permission above has been granted. */
    public static boolean permissionsGranted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (hasAllPermissions()) {
            permissionsGranted = true;
            openMainScreen();
        } else if (savedInstanceState == null) {
            // A recreated screen already has its request pending.
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSIONS) {
            return;
        }
        // An empty answer means the request was cancelled.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            // A single denial makes the whole answer false: camera granted but storage denied
            // gives false.
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        // Being static, the flag keeps the answer for the rest of the process, beyond this
        // activity.
        permissionsGranted = granted;
        openMainScreen();
    }

    private boolean hasAllPermissions() {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void openMainScreen() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
