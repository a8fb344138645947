/*
 * Opens the edit screen on a two-colour photo, switches to the filter tab, and checks the filter
 * strip, the preview and the filter store panel. lut reads a filter's LUT image through
 * FilterCache and works out the colour that filter should give, so thumbnails and preview pixels
 * are compared with the table rather than with fixed numbers. Every test starts from
 * openFilterTab, or from openStore, which calls it, and that wait ends only once the strip and the
 * preview are ready. The store tests then check back handling, the lists by tag, and drag
 * reordering that the strip follows.
 */
package com.belribex.anycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belribex.anycam.binding.PaymentActivity;
import com.belribex.anycam.entity.FilterListResult;
import com.cameras.livephoto.R;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The filter tab of the edit screen, opened on a picture file: the strip, the preview, the seek
 * bar, the lock and the filter store panel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterTabTest {

    /**
     * The two colours sit far apart, so each half of the photo reads a different LUT cell.
     */
    private static final int LEFT = Color.rgb(100, 150, 200);
    private static final int RIGHT = Color.rgb(30, 220, 90);

    private CutpasteActivity activity;

    @Before
    public void dropStaticsOfEarlierTests() throws Exception {
        EditScreen.dropStaticsOfEarlierTests();
    }

    /** The edit screen on a 40 x 30 photo (left half LEFT, right half RIGHT), filter tab shown. */
    private void openFilterTab() throws Exception {
        // The tests rely on the click on R.id.jd to bring up filterFragment; the wait ends once
        // the strip has its four entries and preview finds a bitmap.
        activity = EditScreen.open(EditScreen.writePhoto(40, 30, LEFT, RIGHT), null).get();
        activity.findViewById(R.id.jd).performClick();
        EditScreen.waitFor(() -> strip().getChildCount() >= 4 && preview() != null);
    }

    private RecyclerView strip() {
        return (RecyclerView) activity.filterFragment.getView().findViewById(R.id.gt);
    }

    private List<String> names(RecyclerView list, int textId) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return names;
    }

    /** The bitmap of the preview's photo layer. */
    private Bitmap preview() {
        // Breadth-first search from R.id.ch: views grows while it is walked, so the index loop
        // also visits children added on the way. The first ImageLayer with a drawable wins, and
        // null lets waitFor keep polling.
        List<View> views = new ArrayList<>();
        views.add(activity.findViewById(R.id.ch));
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view instanceof ImageLayer && ((ImageLayer) view).getDrawable() != null) {
                return ((BitmapDrawable) ((ImageLayer) view).getDrawable()).getBitmap();
            }
            for (int j = 0; view instanceof ViewGroup && j < ((ViewGroup) view).getChildCount(); j++) {
                views.add(((ViewGroup) view).getChildAt(j));
            }
        }
        return null;
    }

    /**
     * The colour the shipped LUT image of a filter gives: tile by blue level (8 x 8 tiles of
     * 64 x 64), column by red, row by green; mixed with the colour by the intensity.
     */
    private int lut(String filterPath, int color, float intensity) {
        byte[] image = FilterCache.loadFilterData(activity, filterPath).getLutImage();
        Bitmap table = BitmapFactory.decodeByteArray(image, 0, image.length);
        // Each channel is scaled from 0–255 to 0–63 and rounded; for LEFT (100, 150, 200) that
        // gives red 24.7 to 25, green 37.06 to 37 and blue 49.4 to 49.
        int red = Math.round(Color.red(color) * 63 / 255f);
        int green = Math.round(Color.green(color) * 63 / 255f);
        int blue = Math.round(Color.blue(color) * 63 / 255f);
        // Blue picks the tile (49 % 8 = 1 across, 49 / 8 = 6 down), so LEFT reads the pixel at (1
        // * 64 + 25, 6 * 64 + 37) = (89, 421).
        int cell = table.getPixel(blue % 8 * 64 + red, blue / 8 * 64 + green);
        // Each channel moves from the photo's value toward the table's by the intensity: 0 leaves
        // the colour, and 1 gives the cell.
        return Color.rgb(Math.round(Color.red(color) + (Color.red(cell) - Color.red(color)) * intensity),
                Math.round(Color.green(color) + (Color.green(cell) - Color.green(color)) * intensity),
                Math.round(Color.blue(color) + (Color.blue(cell) - Color.blue(color)) * intensity));
    }

    @Test
    public void stripListsTheAssetFiltersWithThumbnailsFromThePhoto() throws Exception {
        openFilterTab();
        RecyclerView strip = strip();
        // Original heads the strip before the three filters; the fourth entry, from which the lock
        // test opens payment, has R.id.e8 visible, while Warm's is invisible.
        assertEquals(Arrays.asList("Original", "Warm", "Glow", "Mono"), names(strip, R.id.g1));
        assertEquals(View.VISIBLE, strip.getChildAt(3).findViewById(R.id.e8).getVisibility());
        assertEquals(View.INVISIBLE, strip.getChildAt(1).findViewById(R.id.e8).getVisibility());

        ImageView warm = (ImageView) strip.getChildAt(1).findViewById(R.id.di);
        EditScreen.waitFor(() -> warm.getDrawable() != null);
        Bitmap thumb = ((BitmapDrawable) warm.getDrawable()).getBitmap();
        // x 5 and x 35 fall in the left and right halves of the 40-pixel photo, so each half must
        // show its own LUT result at intensity 0.8.
        assertEquals(lut("filters/1_1.wf", LEFT, 0.8f), thumb.getPixel(5, 5));
        assertEquals(lut("filters/1_1.wf", RIGHT, 0.8f), thumb.getPixel(35, 5));
    }

    @Test
    public void lutFilterChangesThePreviewAsTheTableSaysAndIntensityZeroLeavesIt() throws Exception {
        openFilterTab();
        // One tap applies Warm at intensity 0.8.
        strip().getChildAt(1).performClick();
        assertEquals(lut("filters/1_1.wf", LEFT, 0.8f), preview().getPixel(5, 5));
        assertEquals(lut("filters/1_1.wf", RIGHT, 0.8f), preview().getPixel(35, 5));

        // a second tap on the chosen filter shows the seek bar; dragging it to 0 takes the LUT off
        strip().getChildAt(1).performClick();
        SeekBar seekBar = activity.filterFragment.seekBar;
        assertEquals(View.VISIBLE, seekBar.getVisibility());
        // Progress 80 matches the 0.8 intensity the preview was checked with.
        assertEquals(80, seekBar.getProgress());
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        // The listener is called by hand around setProgress, in the order a drag would call it, so
        // the filter is applied again on stop at intensity 0.
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(0);
        drag.onStopTrackingTouch(seekBar);
        assertEquals(LEFT, preview().getPixel(5, 5));
        assertEquals(RIGHT, preview().getPixel(35, 5));
    }

    @Test
    public void firstEntryRestoresThePhotoAfterABlendFilter() throws Exception {
        openFilterTab();
        strip().getChildAt(2).performClick();
        // the orange disc (255, 160, 40) is screened over the middle at 0.6; the corners stay clear
        int screened = Color.rgb(Math.round(100 + (255 - 100) * 0.6f),
                Math.round(150 + (255 - 105 * 95 / 255 - 150) * 0.6f),
                Math.round(200 + (255 - 55 * 215 / 255 - 200) * 0.6f));
        assertEquals(screened, preview().getPixel(15, 15));
        // The corner at (0, 0) lies outside the disc.
        assertEquals(LEFT, preview().getPixel(0, 0));

        // Original must bring back both halves rather than keep the blended pixels.
        strip().getChildAt(0).performClick();
        assertEquals(LEFT, preview().getPixel(15, 15));
        assertEquals(RIGHT, preview().getPixel(25, 15));
    }

    @Test
    public void lockedFilterOpensThePaymentScreen() throws Exception {
        openFilterTab();
        ShadowActivity shadow = shadowOf(activity);
        while (shadow.getNextStartedActivityForResult() != null) {
            // drops an earlier prompt (the edit screen asks once on its second opening)
        }
        strip().getChildAt(3).performClick();
        // A locked filter goes through startActivityForResult with a source extra, and the preview
        // keeps the unfiltered LEFT.
        Intent payment = shadow.getNextStartedActivityForResult().intent;
        assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
        assertEquals("从滤镜", payment.getStringExtra("source"));
        assertEquals(LEFT, preview().getPixel(5, 5));
    }

    private View openStore() throws Exception {
        openFilterTab();
        activity.filterFragment.getView().findViewById(R.id.filter_more).performClick();
        // A second of looper time lets the main-thread posts that opening the panel made run
        // before its view is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity.filterFragment.effectPanel.getView();
    }

    @Test
    public void backHidesTheStoreThenAsksToLeave() throws Exception {
        View store = openStore();
        assertTrue(store.isShown());
        // The first back only hides the panel; the second reaches the exit confirm, and each is
        // followed by idle time for the posts it makes.
        activity.onBackPressed();
        EditScreen.idle(1000);
        assertFalse(store.isShown());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(ConfirmFragment.class.getName()));
        activity.onBackPressed();
        EditScreen.idle(1000);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(ConfirmFragment.class.getName()));
    }

    @Test
    public void storePanelShowsPacksByTagAndTheInstalledFilters() throws Exception {
        View store = openStore();
        RecyclerView installed = (RecyclerView) store.findViewById(R.id.store_installed);
        // The installed list holds the three filters without Original, each with a drawable in
        // R.id.dg.
        assertEquals(Arrays.asList("Warm", "Glow", "Mono"), names(installed, R.id.ki));
        assertTrue(((ImageView) installed.getChildAt(0).findViewById(R.id.dg)).getDrawable() != null);
        // a new source photo renders the thumbnails anew
        Bitmap plain = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        plain.eraseColor(RIGHT);
        ((FilterThumbAdapter) installed.getAdapter()).setSourceBitmap(plain);
        installed.getAdapter().notifyDataSetChanged();
        EditScreen.idle(100);
        Bitmap thumb = ((BitmapDrawable) ((ImageView) installed.getChildAt(0).findViewById(R.id.dg)).getDrawable()).getBitmap();
        assertEquals(lut("filters/1_1.wf", RIGHT, 0.8f), thumb.getPixel(5, 5));

        RecyclerView tags = (RecyclerView) store.findViewById(R.id.store_tags);
        assertEquals(Arrays.asList("All", "Colour", "Mono"), names(tags, R.id.kb));
        RecyclerView packs = (RecyclerView) store.findViewById(R.id.store_packs);
        assertEquals(Arrays.asList("Basics", "Sunny", "Mono"), names(packs, R.id.ki));
        // three filters make the collage, two a card; nothing is downloaded, so each offers "Get"
        assertEquals(0, packs.getChildViewHolder(packs.getChildAt(0)).getItemViewType());
        assertEquals(1, packs.getChildViewHolder(packs.getChildAt(1)).getItemViewType());
        assertEquals("Get", ((TextView) packs.getChildAt(1).findViewById(R.id.k2)).getText().toString());

        // The third tag narrows the packs to Mono alone.
        tags.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("Mono"), names(packs, R.id.ki));

        // a pack without filters is a card with no picture
        ((FilterListAdapter) packs.getAdapter()).setData(Arrays.asList(
                new Gson().fromJson("{\"name\":\"Empty\",\"filter\":[]}", FilterListResult.class)), true);
        EditScreen.idle(100);
        assertEquals(Arrays.asList("Empty"), names(packs, R.id.ki));
    }

    @Test
    public void draggingAnInstalledFilterByItsHandleReordersTheStrip() throws Exception {
        View store = openStore();
        RecyclerView installed = (RecyclerView) store.findViewById(R.id.store_installed);
        View item = installed.getChildAt(0);
        View handle = item.findViewById(R.id.dh);
        // The touch point is the centre of R.id.dh in the list's coordinates: item offset plus
        // view offset plus half its size.
        float x = item.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = item.getTop() + handle.getTop() + handle.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        installed.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Four moves of 0.3 item widths each, 20 ms apart, with 50 ms of looper time after each,
        // so the list sees motion over time; the up lands at 1.2 widths, past the second item.
        for (int step = 1; step <= 4; step++) {
            installed.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20,
                    MotionEvent.ACTION_MOVE, x + step * item.getWidth() * 0.3f, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        installed.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP,
                x + 1.2f * item.getWidth(), y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Warm and Glow swap in the installed list, and the strip follows with Original still
        // first.
        assertEquals(Arrays.asList("Glow", "Warm", "Mono"), names(installed, R.id.ki));
        assertEquals(Arrays.asList("Original", "Glow", "Warm", "Mono"), names(strip(), R.id.g1));
    }
}
