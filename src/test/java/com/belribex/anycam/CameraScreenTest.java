/*
 * These tests drive MainActivity's camera screen in Robolectric. Each test starts a fresh screen,
 * clicks a control, drains the main looper so posted work runs, and then checks the files written
 * and the next intent recorded by the shadow activity. Two tests exercise pieces directly:
 * FileStreamFetcher, the loader behind the grid cells, and PhotoGridAdapter inside a RecyclerView
 * added to the screen.
 */
package com.belribex.anycam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belribex.commons.entity.Photo;
import com.bumptech.glide.Priority;
import com.cameras.livephoto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The camera screen as MainActivity shows it: shutter, flash, gallery pick and the photo grid.
 * The camera is the ShadowCameraDevice stand-in (a 1280 x 960 grey JPEG per picture).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraScreenTest {

    private static MainActivity startCameraScreen() {
        // setup() creates, starts and resumes the activity, and visible() attaches its window so
        // the views get a size.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    @Test
    public void shutterSavesTheCroppedPhotoAndOpensTheEditorWithIt() {
        MainActivity main = startCameraScreen();
        // b5 is the shutter. The picture arrives through the main looper, so saving happens only
        // during the idle below.
        main.findViewById(R.id.b5).performClick();
        ShadowLooper.idleMainLooper();

        File[] saved = new File(AppDirectories.getStorageDir(main), "capture").listFiles();
        // Exactly one file must appear, which shows that one click saves one picture.
        assertEquals(1, saved.length);
        Intent editor = shadowOf(main).getNextStartedActivity();
        assertEquals(CutpasteActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(saved[0].getAbsolutePath(), editor.getStringExtra("picPath"));
        // the landscape sensor picture is turned upright (960 wide), then cut to the square frame
        Bitmap photo = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(photo.getWidth(), photo.getHeight());
        // A tolerance of one pixel absorbs rounding in the upright turn and in the square cut.
        assertTrue(Math.abs(960 - photo.getWidth()) <= 1);
        // The JPEG round trip shifts colours slightly, so the red channel only has to be within 4
        // of grey.
        assertTrue(Math.abs(Color.red(photo.getPixel(100, 100)) - Color.red(Color.GRAY)) <= 4);
    }

    @Test
    public void pictureArrivingAfterTheCameraScreenIsGoneSavesNothing() {
        MainActivity main = startCameraScreen();
        main.findViewById(R.id.b5).performClick();
        // commitNow removes the fragment before the looper runs, so the picture callback arrives
        // with no camera screen left.
        main.getSupportFragmentManager().beginTransaction()
                .remove(main.getSupportFragmentManager().findFragmentByTag(CameraFragment.class.getName())).commitNow();
        ShadowLooper.idleMainLooper();

        // listFiles returns null when the capture directory does not exist at all, which means
        // nothing was written.
        assertNull(new File(AppDirectories.getStorageDir(main), "capture").listFiles());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void flashButtonTogglesTheIconLevel() {
        MainActivity main = startCameraScreen();
        ImageView flash = (ImageView) main.findViewById(R.id.b7);
        // The icon's level is the flash state, starting at 0 and switching between 0 and 1 on each
        // click.
        assertEquals(0, flash.getDrawable().getLevel());
        flash.performClick();
        assertEquals(1, flash.getDrawable().getLevel());
        flash.performClick();
        assertEquals(0, flash.getDrawable().getLevel());
    }

    @Test
    public void pickedGalleryImageOpensTheEditor() throws Exception {
        MainActivity main = startCameraScreen();
        // b6 opens the gallery picker through startActivityForResult.
        main.findViewById(R.id.b6).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("image/*", pick.intent.getType());

        // The shadow also records this start in the plain start list. Draining it means later
        // checks see only the starts that follow.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the picker
        }
        // a file uri whose file is gone opens nothing
        Uri gone = Uri.fromFile(new File(main.getCacheDir(), "gone.jpg"));
        // The result is delivered against the picker's own intent, so the activity matches it to
        // its request.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(gone));
        assertNull(shadowOf(main).getNextStartedActivity());

        // a content uri without a file path: the picture is copied for the editor
        Uri picked = Uri.parse("content://media/external/images/media/7");
        byte[] content = new byte[] { 1, 2, 3, 4 };
        // The resolver returns these bytes for the URI, and since there is no file path the screen
        // must copy them to a file for the editor.
        shadowOf(main.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(content));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        Intent editor = shadowOf(main).getNextStartedActivity();
        assertEquals(CutpasteActivity.class.getName(), editor.getComponent().getClassName());
        // The copy must hold exactly the four bytes the resolver served.
        assertArrayEquals(content, Files.readAllBytes(new File(editor.getStringExtra("picPath")).toPath()));
    }

    @Test
    public void gridPhotoStreamIsClosedWhenGlideCleansUp() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.bin");
        Files.write(file.toPath(), new byte[] { 1, 2, 3 });
        FileStreamFetcher fetcher = new FileStreamFetcher(new FileModel(file.getPath()));
        // loadData opens a stream on the file. cleanup must close it, which makes the next read
        // throw IOException.
        InputStream in = fetcher.loadData(Priority.NORMAL);
        fetcher.cleanup();
        try {
            in.read();
            fail("the stream is still open");
        } catch (IOException closed) {
        }
    }

    @Test
    public void photoGridShowsTheFirstCellAndThePhotos() throws Exception {
        MainActivity main = startCameraScreen();
        File file = new File(main.getCacheDir(), "blue.png");
        Bitmap blue = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The adapter is tested outside the screen's own grid, inside a three-column RecyclerView
        // that is added on top.
        PhotoGridAdapter adapter = new PhotoGridAdapter(main);
        RecyclerView grid = new RecyclerView(main);
        grid.setLayoutManager(new GridLayoutManager(main, 3));
        grid.setAdapter(adapter);
        main.addContentView(grid, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        Photo photo = new Photo(file.getAbsolutePath());
        // With the flag true and two photos, position 0 is the fixed first cell and position 1 is
        // the first photo.
        adapter.setData(Arrays.asList(photo, photo), true);
        ShadowLooper.idleMainLooper();

        ImageView first = (ImageView) grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.d9);
        assertEquals(R.drawable.dw, shadowOf(first.getDrawable()).getCreatedFromResId());
        ImageView second = (ImageView) grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.d9);
        // Glide decodes off the main thread, so the test waits until the cell has a drawable.
        EditScreen.waitFor(() -> second.getDrawable() != null);
        Bitmap shown = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        second.getDrawable().setBounds(0, 0, 8, 8);
        second.getDrawable().draw(new Canvas(shown));
        // The drawable is drawn into an 8x8 bitmap and its centre is sampled, so any scaling still
        // shows the blue from the file.
        assertEquals(Color.BLUE, shown.getPixel(4, 4));
    }
}
