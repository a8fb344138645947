/*
 * These are helpers shared by the edit screen tests. One resets static state kept between
 * Robolectric tests, others write a test picture, open CutpasteActivity on it with an optional
 * template, advance the main looper, wait for background work and build touch events. Call
 * dropStaticsOfEarlierTests before open, so the screen reads the preferences of the current test's
 * context.
 */
package com.belribex.anycam;

import android.content.Intent;
import android.graphics.Bitmap;

import com.belribex.anycam.entity.PosterBean;
import com.bumptech.glide.Glide;

import android.os.Looper;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opens the edit screen as the app does: CutpasteActivity on a picture file, with or without a
 * template.
 */
final class EditScreen {

    private EditScreen() {
    }

    /**
     * FilterCache and AppInitializer keep the preferences (saved filter order, count of edit-screen
     * entries) of the first context they saw, and Glide its engine, whose unfinished loads would
     * never report to a later test. The ad requests of the edit and save screens go to a loopback
     * port where nothing listens (they fail), not to the outside ad server nor an earlier test's
     * stand-in.
     */
    static void dropStaticsOfEarlierTests() throws Exception {
        AdRequester.serverAddress = "http://127.0.0.1:1";
        for (Class<?> holder : new Class<?>[] {FilterCache.class, AppInitializer.class}) {
            // The field is set to null through reflection, so the next use builds the preferences
            // again from the current context.
            Field prefs = holder.getDeclaredField("prefs");
            prefs.setAccessible(true);
            prefs.set(null, null);
        }
        // tearDown is a static method reached through reflection, so the next Glide call builds a
        // fresh instance.
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
    }

    /** A PNG file of the given size: its left half leftColor, its right half rightColor. */
    static File writePhoto(int width, int height, int leftColor, int rightColor) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(leftColor);
        int half = width / 2;
        int[] right = new int[(width - half) * height];
        java.util.Arrays.fill(right, rightColor);
        // This fills only the right part, using a stride equal to its width. For example, with a
        // width of 5, half is 2 and columns 2 to 4 take rightColor. An odd width gives the extra
        // column to the right.
        photo.setPixels(right, 0, width - half, half, 0, width - half, height);
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The edit screen, created, resumed and visible; template may be null. */
    static ActivityController<CutpasteActivity> open(File photo, PosterBean template) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CutpasteActivity.class)
                .putExtra("picPath", photo.getAbsolutePath());
        if (template != null) {
            intent.putExtra("selectedTemplate", template);
        }
        // setup() runs create, start and resume. visible() then attaches the window so that views
        // are laid out.
        return Robolectric.buildActivity(CutpasteActivity.class, intent).setup().visible();
    }

    /** Runs the main looper's tasks due within the next ms. */
    static void idle(long ms) {
        // This advances the looper's clock by ms, so delayed tasks due in that span run at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The wall time background work gets, enough for a busy machine. */
    static final long PATIENCE_MS = 30_000;

    /** Lets background work (downloads, decodes) and the main looper run until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + PATIENCE_MS;
        // Each pass sleeps 10ms of real time for worker threads and advances the looper by 20ms
        // for posted work, so both can make progress.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle(20);
        }
        // This fails the test when the deadline passes before the condition holds.
        assertTrue(condition.getAsBoolean());
    }

    /** One touch event with a pointer at each (x, y) pair. */
    static MotionEvent touchEvent(int action, float... xy) {
        // A trailing odd value is ignored. For example, three numbers make one pointer.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids run from 0 in argument order. For actions on a later pointer, the caller
            // must put the pointer index into action.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Times, meta state and flags are all 0, and the precision is 1, so the event carries only
        // the action and the coordinates.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
