/*
 * This test runs the real start path under Robolectric. WelcomeActivity is expected to start
 * MainActivity and finish, MainActivity is built from that exact intent, and then the drawn window
 * is saved as a PNG. NATIVE graphics mode makes the drawing produce real pixels.
 */
package com.belribex.anycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app from its launcher, as a device would, and writes the first screen to
 * target/screen-main.png. The README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherOpensTheCameraScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permissions are granted before WelcomeActivity is set up, so it sees them as held
        // and goes straight on to MainActivity.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        // Robolectric records the start instead of running it, so the next activity is built by
        // hand from this same intent.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(WelcomeActivity.permissionsGranted);
        assertTrue(welcome.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        // The camera fragment is added through work posted to the main looper, so the looper is
        // drained before the fragment is looked up.
        ShadowLooper.idleMainLooper();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(CameraFragment.class.getName()));
        assertNotNull(main.findViewById(com.cameras.livephoto.R.id.b5));

        View root = main.getWindow().getDecorView();
        // The decor view has been measured by visible(), so its size is non-zero and can size the
        // bitmap.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File png = new File("target/screen-main.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A length above zero shows that the compress actually wrote data to the file.
        assertTrue(png.length() > 0);
    }
}
