/*
 * Loads shipped templates into PosterFragment's canvas on a solid-colour 40 x 20 photo and checks
 * the result by the class names of the layers, the canvas size and pixels drawn with native
 * graphics. openJsonPoster waits until the canvas has eight children. Other templates are loaded
 * with preview().loadPoster and awaited by their sticker count. Touch tests send events straight
 * to one layer rather than to the window. A fresh photo file is written before every test, since
 * one test deletes it.
 */
package com.belribex.anycam;

import static com.belribex.anycam.EditScreen.waitFor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belribex.anycam.entity.Poster;
import com.belribex.anycam.entity.PosterBean;
import com.cameras.livephoto.R;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The template preview of the edit screen (PosterFragment's canvas) on a 40 x 20 photo, with the
 * shipped templates: "1" image poster, "2" JSON poster, "3" photo poster.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplatePreviewTest {

    /**
     * The photo's single colour, used to tell filtered pixels from untouched ones.
     */
    private static final int PHOTO = Color.rgb(40, 120, 200);
    private static final String IMAGE_POSTER = "template/1_101_0.75_1_1";
    private static final String JSON_POSTER = "template/2_102_0.75_2_2";
    private static final String PHOTO_POSTER = "template/3_103_1_0_3";
    /** The JSON poster's three shapes: photo, blurred photo with a white tint, see-through. */
    private static final List<String> JSON_SHAPES = Arrays.asList("PathLayer[ImageLayer]",
            "PathLayer[ImageLayer, View]", "PathLayer[View]");

    private ActivityController<CutpasteActivity> controller;
    private File photo;

    @Before
    public void dropStaticsOfEarlierTests() throws Exception {
        EditScreen.dropStaticsOfEarlierTests();
        photo = EditScreen.writePhoto(40, 20, PHOTO, PHOTO);
    }

    /** Opens the edit screen on the photo and the JSON poster, as a chosen template opens it. */
    private void openJsonPoster() throws Exception {
        // substring(9) drops the nine characters "template/", leaving 2_102_0.75_2_2 as the URL's
        // last part.
        PosterBean bean = new Gson().fromJson("{\"url\":\"https://example.invalid/"
                + JSON_POSTER.substring(9) + "\",\"md5\":\"-\"}", PosterBean.class);
        controller = EditScreen.open(photo, bean);
        // the template is loaded 500 ms after the canvas is laid out; the animation's frames last
        waitFor(() -> canvas().getChildCount() == 8);
    }

    private ViewGroup canvas() {
        return (ViewGroup) controller.get().findViewById(R.id.fg);
    }

    private PosterFragment preview() {
        return (PosterFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag(PosterFragment.class.getName());
    }

    private int stickers() {
        // Stickers are counted in their own container, not among the canvas children.
        return ((ViewGroup) controller.get().findViewById(R.id.gz)).getChildCount();
    }

    /** The canvas children by class, a PathLayer with its children. */
    private List<String> layers() {
        List<String> layers = new ArrayList<>();
        for (int i = 0; i < canvas().getChildCount(); i++) {
            View child = canvas().getChildAt(i);
            String name = child.getClass().getSimpleName();
            if (child instanceof PathLayer) {
                List<String> inner = new ArrayList<>();
                for (int j = 0; j < ((ViewGroup) child).getChildCount(); j++) {
                    inner.add(((ViewGroup) child).getChildAt(j).getClass().getSimpleName());
                }
                // The nested names are appended with List's toString, for example
                // "PathLayer[ImageLayer, View]".
                name += inner;
            }
            layers.add(name);
        }
        return layers;
    }

    private List<ImageLayer> photoLayers() {
        List<ImageLayer> photos = new ArrayList<>();
        for (int i = 0; i < canvas().getChildCount(); i++) {
            View child = canvas().getChildAt(i);
            // Only ImageLayers that are direct children of a PathLayer are collected, in canvas
            // order; the JSON poster gives two.
            for (int j = 0; child instanceof PathLayer && j < ((ViewGroup) child).getChildCount(); j++) {
                if (((ViewGroup) child).getChildAt(j) instanceof ImageLayer) {
                    photos.add((ImageLayer) ((ViewGroup) child).getChildAt(j));
                }
            }
        }
        return photos;
    }

    private static Bitmap render(View view) {
        // Needs a laid-out view, since createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private void assertCanvas(int width, int height) {
        assertEquals(width, canvas().getWidth());
        assertEquals(height, canvas().getHeight());
    }

    @Test
    public void eachTemplateTypeLoadsIntoTheCanvasWithItsLayers() throws Exception {
        openJsonPoster();
        View preview = (View) canvas().getParent();
        // Expected order of the eight children: ImageView, three shapes, ImageView, TextLayer,
        // ImageView, ImageView.
        List<String> json = new ArrayList<>(Arrays.asList("ImageView"));
        json.addAll(JSON_SHAPES);
        json.addAll(Arrays.asList("ImageView", "TextLayer", "ImageView", "ImageView"));
        assertEquals(json, layers());
        // 600 x 800 template units fill the preview's height; the watermark sits at its points
        assertCanvas((int) (preview.getHeight() * 0.75f), preview.getHeight());
        // For a preview 800 px high the scale is 1, so the watermark (child 6) sits at left 40 and
        // top 725. Other heights scale these and truncate to int.
        float scale = preview.getHeight() / 800f;
        View watermark = canvas().getChildAt(6);
        assertEquals((int) (40 * scale), watermark.getLeft());
        assertEquals((int) (725 * scale), watermark.getTop());

        // the image poster: the photo in one full-canvas shape, ratio from the name, two stickers
        preview().loadPoster(IMAGE_POSTER);
        waitFor(() -> stickers() == 2);
        assertEquals(Arrays.asList("ImageView", "PathLayer[ImageLayer]"), layers());
        assertCanvas((int) (preview.getHeight() * 0.75f), preview.getHeight());

        // the photo poster: canvas of the photo's ratio, one animated sticker
        preview().loadPoster(PHOTO_POSTER);
        waitFor(() -> stickers() == 1);
        assertEquals(Arrays.asList("ImageView", "PathLayer[ImageLayer]"), layers());
        // The photo poster's canvas takes the photo's 2:1 ratio: full preview width, half as high.
        assertCanvas(preview.getWidth(), preview.getWidth() / 2);

        // back to the JSON poster: every photo shape gets its photo again (frames now come cached)
        preview().loadPoster(JSON_POSTER);
        waitFor(() -> canvas().getChildCount() == 8);
        assertEquals(JSON_SHAPES, layers().subList(1, 4));
    }

    @Test
    public void jsonPosterDrawsItsShapeOverTheGradientAndItsText() throws Exception {
        openJsonPoster();
        GradientDrawable background = (GradientDrawable) canvas().getBackground();
        assertArrayEquals(new int[]{0xFFFFE082, 0xFFFF7043}, background.getColors());
        assertEquals(GradientDrawable.Orientation.TOP_BOTTOM, background.getOrientation());

        Bitmap shot = render(canvas());
        View pentagon = canvas().getChildAt(1);
        // At the pentagon's centre, the full canvas shows the same pixel the photo layer draws by
        // itself, so the photo shows through the shape there.
        Bitmap photoLayer = render(photoLayers().get(0));
        int x = pentagon.getWidth() / 2;
        int y = pentagon.getHeight() / 2;
        assertEquals(photoLayer.getPixel(x, y), shot.getPixel(pentagon.getLeft() + x, pentagon.getTop() + y));
        // the corner of the shape's box lies outside the pentagon: the background shows there
        assertEquals(255, Color.red(shot.getPixel(pentagon.getLeft() + 1, pentagon.getTop() + 1)));
        assertNotEquals(photoLayer.getPixel(1, 1), shot.getPixel(pentagon.getLeft() + 1, pentagon.getTop() + 1));

        // the text, drawn by the TextLayer at the template scale, stays in its box, centred
        float scale = canvas().getHeight() / 800f;
        Bitmap text = render(canvas().getChildAt(5));
        int left = text.getWidth();
        int right = 0;
        for (int tx = 0; tx < text.getWidth(); tx++) {
            for (int ty = 0; ty < text.getHeight(); ty++) {
                // Every pixel that is not transparent must lie within the box's rows; the
                // outermost columns give the text's left and right edges.
                if (Color.alpha(text.getPixel(tx, ty)) > 0) {
                    assertTrue(ty >= 712 * scale - 2 && ty <= 790 * scale + 2);
                    left = Math.min(left, tx);
                    right = Math.max(right, tx);
                }
            }
        }
        assertTrue(left >= 310 * scale - 2 && right <= 580 * scale + 2);
        assertEquals(445 * scale, (left + right) / 2f, 2);
    }

    @Test
    public void animatedImagePlaysItsFramesByTheirDurations() throws Exception {
        openJsonPoster();
        // Child 7 is the animated image.
        ImageView animated = (ImageView) canvas().getChildAt(7);
        assertTrue(animated.getDrawable() instanceof FrameDrawable);
        List<Integer> frames = Arrays.asList(Color.rgb(229, 57, 53), Color.rgb(67, 160, 71), Color.rgb(30, 136, 229));
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            // Twenty-four samples 50 ms apart cover 1.2 s, and only changes of colour are
            // recorded.
            int color = render(animated).getPixel(animated.getWidth() / 2, animated.getHeight() / 2);
            if (shown.isEmpty() || shown.get(shown.size() - 1) != color) {
                shown.add(color);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // 1.2 s of 200 ms frames: about six changes, in the order of the template
        assertTrue(shown.toString(), shown.size() >= 5);
        for (int i = 1; i < shown.size(); i++) {
            // The frames cycle red, green, blue, then red again.
            assertEquals(frames.get((frames.indexOf(shown.get(i - 1)) + 1) % 3), shown.get(i));
        }
        // the worker that read the frames has ended
        waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getClassName().startsWith(PosterFragment.class.getName() + "$")));

        // an image whose frames were never read still passes between components, without them
        Parcel parcel = Parcel.obtain();
        new Poster.PosterImageBean().writeToParcel(parcel, 0);
        // Rewinds to the start before reading back what was written.
        parcel.setDataPosition(0);
        assertNull(Poster.PosterImageBean.CREATOR.createFromParcel(parcel).getByteArray());
        parcel.recycle();
    }

    @Test
    public void templateFilterReachesEveryPhotoLayer() throws Exception {
        openJsonPoster();
        RecyclerView strip = (RecyclerView) controller.get().filterFragment.getView().findViewById(R.id.gt);
        waitFor(() -> strip.getChildCount() >= 4);
        // chosen again from the strip, the template selects its filter 2 (Glow), given to setFilter
        preview().loadPoster(JSON_POSTER);
        List<ImageLayer> photos = photoLayers();
        assertEquals(2, photos.size());
        Bitmap filtered = ((BitmapDrawable) photos.get(0).getDrawable()).getBitmap();
        for (ImageLayer layer : photos) {
            // Both photo layers show the very same Bitmap instance, not copies.
            assertSame(filtered, ((BitmapDrawable) layer.getDrawable()).getBitmap());
        }
        // The assertions expect the centre pixel to be changed by the filter and the corner pixel
        // (0, 0) to keep the photo colour.
        assertNotEquals(PHOTO, filtered.getPixel(20, 10));
        assertEquals(PHOTO, filtered.getPixel(0, 0));
    }

    @Test
    public void draggingAndPinchingMoveThePhotoOnlyWithinItsShape() throws Exception {
        openJsonPoster();
        ImageLayer layer = photoLayers().get(0);
        // Scale at which the 40 x 20 photo covers the layer. For a 200 x 120 layer, max(5, 6) = 6.
        float cover = Math.max(layer.getWidth() / 40f, layer.getHeight() / 20f);
        touch(layer, MotionEvent.ACTION_DOWN, 10, 10);
        touch(layer, MotionEvent.ACTION_MOVE, 510, 10);
        touch(layer, MotionEvent.ACTION_UP, 510, 10);
        // A 500 px drag to the right leaves the x translation at 0: the photo does not move away
        // from the shape's edge.
        assertEquals(0, values(layer)[Matrix.MTRANS_X], 0.01f);
        touch(layer, MotionEvent.ACTION_DOWN, 60, 50);
        touch(layer, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 50, 70, 50);
        touch(layer, MotionEvent.ACTION_MOVE, 0, 50, 200, 50);
        // Spreading the fingers from 10 to 200 px apart would be 20 times, but the assertion
        // expects 4 times the cover scale. Squeezing them to 1 px apart brings the scale back to
        // the cover scale, not below it.
        assertEquals(4 * cover, values(layer)[Matrix.MSCALE_X], 0.01f);
        touch(layer, MotionEvent.ACTION_MOVE, 60, 50, 61, 50);
        assertEquals(cover, values(layer)[Matrix.MSCALE_X], 0.01f);
        // the blurred photo is not editable
        assertFalse(photoLayers().get(1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));
    }

    private static void touch(View view, int action, float... xy) {
        view.dispatchTouchEvent(EditScreen.touchEvent(action, xy));
    }

    private static float[] values(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values;
    }

    @Test
    public void missingPhotoIsToldAndClosesTheEditor() throws Exception {
        // The screen opens without a template.
        controller = EditScreen.open(photo, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(photo.delete());
        // The photo is deleted while the screen is open; on resume the screen shows file_missing
        // and finishes.
        controller.pause().resume();
        assertEquals(controller.get().getString(R.string.file_missing), ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
    }
}
