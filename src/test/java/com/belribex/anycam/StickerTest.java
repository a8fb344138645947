/*
 * Drives stickers on the edit screen under Robolectric with native graphics, so views can be drawn
 * and their pixels read. Each test opens CutpasteActivity through EditScreen on a 40 x 20 gray
 * photo, optionally with a shipped template. It adds stickers by broadcasting the sticker action
 * and touches them through the window's decor view. It then checks the sticker container, the
 * handle layer and the opacity panel. One test starts a local HTTP server, stopped after each
 * test, to serve a sticker file and answer 404 for other paths.
 */
package com.belribex.anycam;

import static com.belribex.anycam.EditScreen.idle;
import static com.belribex.anycam.EditScreen.waitFor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.belribex.anycam.entity.PosterBean;
import com.cameras.livephoto.R;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stickers on the edit screen (StickerTemplateFragment inside PosterFragment): from a template,
 * picked as an animated sticker, or downloaded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerTest {

    /**
     * Asset path of a shipped animated sticker. It is sent as the stickerPath extra and also read
     * from assets as the body the download server returns.
     */
    private static final String STICKER = "template/3_103_1_0_3";
    /**
     * Exact text of the toast shown when a sticker is refused. The size-limit loop stops as soon
     * as the latest toast equals it.
     */
    private static final String TOO_MANY = "T^T贴纸过多！请删减后重试";

    private ActivityController<CutpasteActivity> controller;
    /**
     * Set only by the download test; it stays null elsewhere, which is why stopServer checks it.
     */
    private HttpServer server;

    @Before
    public void dropStaticsOfEarlierTests() throws Exception {
        EditScreen.dropStaticsOfEarlierTests();
    }

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of 0 stops the server without waiting for open exchanges.
            server.stop(0);
        }
    }

    /** The edit screen on a photo, with the shipped template of that name, or none. */
    private void open(String template) throws Exception {
        // A null name opens the screen without a PosterBean. Otherwise a bean is parsed whose url
        // ends in the template name; only that final part carries the template.
        PosterBean bean = template == null ? null : new Gson().fromJson(
                "{\"url\":\"https://example.invalid/" + template + "\",\"md5\":\"-\"}", PosterBean.class);
        controller = EditScreen.open(EditScreen.writePhoto(40, 20, Color.GRAY, Color.GRAY), bean);
        idle(100);
    }

    private ViewGroup container() {
        return (ViewGroup) controller.get().findViewById(R.id.gz);
    }

    /** The handle layer: four borders, then the delete, edit, mirror and move buttons. */
    private ViewGroup handles() {
        return (ViewGroup) controller.get().findViewById(R.id.h0);
    }

    private void sendSticker(String extra, String value) {
        // After the broadcast, 600 ms of idling lets the sticker be received and added before the
        // caller looks. Use broadcast alone when the test must not idle yet.
        broadcast(extra, value);
        idle(600);
    }

    private void broadcast(String extra, String value) {
        // setPackage limits delivery to receivers in the app's own package.
        controller.get().sendBroadcast(new Intent("cutpaststicker.android.USER_ACTION")
                .putExtra(extra, value).setPackage(controller.get().getPackageName()));
    }

    /** Sends one touch event to the window, its pointers at the given window coordinates. */
    private void touch(int action, float... xy) {
        MotionEvent event = EditScreen.touchEvent(action, xy);
        // Dispatching from the decor view sends the event through the whole hierarchy, so the
        // handle layer and the stickers get it in the same order as on a device.
        controller.get().getWindow().getDecorView().dispatchTouchEvent(event);
        // The event is recycled once it has been dispatched, so it must not be reused afterwards.
        event.recycle();
        idle(20);
    }

    private static int[] inWindow(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location;
    }

    /** Touches the middle of the sticker's image: it is selected. */
    private void select(AnimationCover cover) {
        int[] at = inWindow(cover.imageView);
        // The point is the image's window position plus half the cover's width and height. For an
        // image at (100, 50) with a 60 x 40 cover, that is (130, 70). Down and up at the same
        // point count as a tap.
        touch(MotionEvent.ACTION_DOWN, at[0] + cover.width / 2f, at[1] + cover.height / 2f);
        touch(MotionEvent.ACTION_UP, at[0] + cover.width / 2f, at[1] + cover.height / 2f);
    }

    private static int centre(View view) {
        // Bitmap.createBitmap throws for a zero width or height, so the view must already be laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    private static List<View> children(ViewGroup group) {
        List<View> children = new ArrayList<>();
        // Copies the children into a list so the container can be compared with a List in a single
        // assertion.
        for (int i = 0; i < group.getChildCount(); i++) {
            children.add(group.getChildAt(i));
        }
        return children;
    }

    @Test
    public void templateStickersAreSelectedMirroredFadedAndDeleted() throws Exception {
        open("1_101_0.75_1_1");
        // Both shipped stickers of template 1_101 must be in the container. The extra 500 ms lets
        // their content settle before pixels and fields are read.
        waitFor(() -> container().getChildCount() == 2);
        idle(500);
        PosterFragment preview = (PosterFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag(PosterFragment.class.getName());
        // The template fragment's id "101" is the second "_"-separated part of the name
        // 1_101_0.75_1_1.
        assertEquals("101", ((StickerTemplateFragment) preview.getChildFragmentManager()
                .findFragmentByTag(StickerTemplateFragment.class.getName())).templateId);
        // by template index: the static sticker on the container, the animated one in its wrapper
        AnimationCover still = (AnimationCover) container().getChildAt(0);
        FlipAnimationView moving = (FlipAnimationView) container().getChildAt(1);
        assertEquals(Color.rgb(255, 235, 59), centre(still.imageView));
        // The animated sticker comes with alpha 90 and a rotation of 0.2 radians, which is about
        // 11.46 degrees.
        assertEquals(90, moving.cover.alpha);
        assertEquals(Math.toDegrees(0.2), moving.cover.rotation, 0.01);

        select(still);
        View controls = controller.get().findViewById(R.id.ck);
        assertEquals(View.VISIBLE, controls.getVisibility());
        // handles() lists eight children; from that order, index 4 is delete, 5 edit, 6 mirror and
        // 7 move.
        assertEquals(8, handles().getChildCount());
        View delete = handles().getChildAt(4);
        assertEquals(View.VISIBLE, delete.getVisibility());
        // The delete button sits 5 dp to the left of the selected sticker's left edge in window
        // coordinates.
        assertEquals(inWindow(still)[0] - DensityUtils.dpToPx(controller.get(), 5), inWindow(delete)[0]);

        handles().getChildAt(6).performClick();
        // A static sticker is mirrored by setting its image's scaleX to -1.
        assertEquals(-1f, still.imageView.getScaleX(), 0f);

        handles().getChildAt(5).performClick();
        View panel = controller.get().findViewById(R.id.an);
        SeekBar opacity = (SeekBar) controller.get().findViewById(R.id.ap);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The panel opens at 100, the sticker's full opacity.
        assertEquals(100, opacity.getProgress());
        opacity.setProgress(4);
        // The assertions show that progress 4 gives alpha 0.1, not 0.04, while 40 gives 0.4. The
        // low end is not a plain progress divided by 100.
        assertEquals(0.1f, still.imageView.getAlpha(), 0.001f);
        opacity.setProgress(40);
        // This click closes the panel and keeps the value: the cover's alpha field becomes 40.
        controller.get().findViewById(R.id.bs).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(40, still.alpha);
        assertEquals(0.4f, still.imageView.getAlpha(), 0.001f);

        delete.performClick();
        // Deleting removes only the static sticker; the animated wrapper stays, and the delete
        // button is hidden again.
        assertEquals(Arrays.asList(moving), children(container()));
        assertEquals(View.GONE, delete.getVisibility());

        // the animated sticker's own image lies in its wrapper: mirror and opacity reach it there
        select(moving.cover);
        handles().getChildAt(6).performClick();
        // The animated sticker is mirrored with rotationY 180 on its image, not with scaleX.
        assertEquals(180f, moving.image.getRotationY(), 0f);
        handles().getChildAt(5).performClick();
        opacity.setProgress(50);
        assertEquals(0.5f, moving.image.getAlpha(), 0.001f);
    }

    @Test
    public void stickerIsDraggedAndScaledAndTurnedByItsHandle() throws Exception {
        open("1_101_0.75_1_1");
        waitFor(() -> container().getChildCount() == 2);
        AnimationCover still = (AnimationCover) container().getChildAt(0);
        select(still);
        // Position and width are recorded before the drag so the change can be measured.
        float x = still.position.x;
        float y = still.position.y;
        int width = still.width;
        int[] at = inWindow(still.imageView);
        // Pressing 5 px inside the image's corner and moving by (30, 20) shifts the sticker's
        // position by exactly (30, 20). The delete button follows it.
        touch(MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5);
        touch(MotionEvent.ACTION_MOVE, at[0] + 35, at[1] + 25);
        touch(MotionEvent.ACTION_UP, at[0] + 35, at[1] + 25);
        assertEquals(x + 30, still.position.x, 0f);
        assertEquals(y + 20, still.position.y, 0f);
        View delete = handles().getChildAt(4);
        assertEquals(inWindow(still)[0] - DensityUtils.dpToPx(controller.get(), 5), inWindow(delete)[0]);

        // the move button lets the touch through to the corner handle: dragged from the centre's
        // diagonal to twice the distance, straight down, the sticker doubles and turns by 45 degrees
        int[] move = inWindow(handles().getChildAt(7));
        int[] box = inWindow(container());
        float cx = box[0] + still.position.x;
        float cy = box[1] + still.position.y;
        // d is the x distance from the sticker's centre to a point 4 px inside the right edge of
        // the move button. Pressing at (cx + d, cy + d) lands on the diagonal, √2·d from the
        // centre at 45 degrees. Moving to (cx, cy + 2√2·d) puts the finger 2√2·d away at 90
        // degrees: twice the distance and 45 degrees more turn.
        float d = move[0] + handles().getChildAt(7).getWidth() - 4 - cx;
        touch(MotionEvent.ACTION_DOWN, cx + d, cy + d);
        // While the corner handle is held, the first border turns #ffae11; after the finger lifts
        // it is white again.
        assertEquals(Color.parseColor("#ffae11"), ((ColorDrawable) handles().getChildAt(0).getBackground()).getColor());
        touch(MotionEvent.ACTION_MOVE, cx, cy + 2 * d * (float) Math.sqrt(2));
        touch(MotionEvent.ACTION_UP, cx, cy + 2 * d * (float) Math.sqrt(2));
        assertEquals(2 * width, still.width, 1);
        assertEquals(45f, still.rotation, 1f);
        // The cover's rotation field and the view's own rotation agree.
        assertEquals(45f, still.getRotation(), 1f);
        assertEquals(Color.WHITE, ((ColorDrawable) handles().getChildAt(0).getBackground()).getColor());

        // two fingers: their distance doubled and turned by 90 degrees
        touch(MotionEvent.ACTION_DOWN, cx, cy);
        // The pointer index 1 is shifted into the action's pointer bits for ACTION_POINTER_DOWN.
        // The second finger starts 10 px to the right of the first.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, cx + 10, cy);
        // The second finger moves to 20 px below the first, so the distance goes from 10 to 20 and
        // the angle from 0 to 90 degrees. Width goes from 2w to 4w and rotation from 45 to 135.
        touch(MotionEvent.ACTION_MOVE, cx, cy, cx, cy + 20);
        touch(MotionEvent.ACTION_UP, cx, cy, cx, cy + 20);
        assertEquals(4 * width, still.width, 2);
        assertEquals(135f, still.rotation, 1f);
    }

    @Test
    public void pickedAnimatedStickerPlaysItsFrames() throws Exception {
        // no template: the sticker comes before any template was loaded; the screen was paused
        // and resumed before, and the sticker still comes once
        open(null);
        controller.pause().resume();
        sendSticker("stickerPath", STICKER);
        assertEquals(1, container().getChildCount());
        FlipAnimationView sticker = (FlipAnimationView) container().getChildAt(0);
        assertEquals(View.VISIBLE, sticker.getVisibility());
        assertTrue(sticker.image.getDrawable() instanceof FrameDrawable);
        List<Integer> frames = Arrays.asList(Color.rgb(255, 152, 0), Color.rgb(156, 39, 176), Color.rgb(76, 175, 80));
        List<Integer> shown = new ArrayList<>();
        // Twenty samples 50 ms apart cover about one second. Only changes of colour are recorded.
        for (int i = 0; i < 20; i++) {
            int color = centre(sticker.image);
            if (shown.isEmpty() || shown.get(shown.size() - 1) != color) {
                shown.add(color);
            }
            idle(50);
        }
        assertTrue(shown.toString(), shown.size() >= 5);
        for (int i = 1; i < shown.size(); i++) {
            // Each new colour must be the frame after the previous one in cyclic order: orange,
            // purple, green, then orange again.
            assertEquals(frames.get((frames.indexOf(shown.get(i - 1)) + 1) % 3), shown.get(i));
        }
    }

    @Test
    public void stickersAreRefusedPastTheSizeLimitUntilOneIsDeleted() throws Exception {
        open(null);
        List<AnimationCover> added = new ArrayList<>();
        // The 200 cap ends the loop even if the refusal toast never comes.
        while (added.size() < 200 && !TOO_MANY.equals(ShadowToast.getTextOfLatestToast())) {
            sendSticker("stickerPath", STICKER);
            // After a refusal the last child is the previous wrapper, which is already in the
            // list, so it is not counted twice.
            FlipAnimationView wrapper = (FlipAnimationView) container().getChildAt(container().getChildCount() - 1);
            if (!added.contains(wrapper.cover)) {
                // faded (as the opacity panel does): counted by its bounds on screen
                wrapper.cover.setViewAlpha(50);
                added.add(wrapper.cover);
            }
        }
        int side = added.get(0).width;
        // Integer ceiling of 10240 / side. For a side of 100, (10240 + 99) / 100 = 103 stickers.
        assertEquals((10240 + side - 1) / side, added.size());

        // Deleting one sticker frees room, so one more is accepted without a toast.
        added.get(0).onDelete();
        assertEquals(added.size() - 1, container().getChildCount());
        // The toast record is cleared so that the later null check sees only what the next sticker
        // causes.
        ShadowToast.reset();
        sendSticker("stickerPath", STICKER);
        assertEquals(added.size(), container().getChildCount());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadedStickerReachesItsFileAndFailuresAreTold() throws Exception {
        byte[] sticker;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(STICKER)) {
            sticker = in.readAllBytes();
        }
        // Port 0 lets the system pick a free port; the real port is read back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/sticker");
            // Only /sticker is answered with the body. Every other path gets 404, where a length
            // of -1 means no response body is sent.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? sticker.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(found ? sticker : new byte[0]);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        open(null);
        // The expected file is the path buildStickerPath derives from the session directory and
        // the URL.
        String sessionPath = AppDirectories.getRootDir(controller.get()).getAbsolutePath() + "/sticker";
        File file = new File(StickerBroadcast.buildStickerPath(sessionPath, base + "/sticker"));

        // not idled at once: the download may already be back, and its load is what throws below
        broadcast("stickerUrl", base + "/sticker");
        // the file arrives; it is then read by its absolute path, where WfParser's hidden
        // RandomAccessFile mode "" (left as written) throws
        IllegalArgumentException blankMode = null;
        // Polls for up to PATIENCE_MS: sleeping 10 ms gives the background download time, and each
        // idle runs what it posted. The first IllegalArgumentException that idle throws is kept.
        long end = System.currentTimeMillis() + EditScreen.PATIENCE_MS;
        while (blankMode == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            try {
                idle(20);
            } catch (IllegalArgumentException e) {
                blankMode = e;
            }
        }
        assertNotNull(blankMode);
        // The file on disk holds exactly the bytes the server sent.
        assertArrayEquals(sticker, Files.readAllBytes(file.toPath()));

        ShadowToast.reset();
        sendSticker("stickerUrl", base + "/missing");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // A failed download is told with string ct followed by the HTTP status, here ": 404".
        assertEquals(controller.get().getString(R.string.ct) + ": 404", ShadowToast.getTextOfLatestToast());

        server.stop(0);
        // server is set to null so stopServer does not stop it a second time. The next request
        // cannot connect, which is told with string bk.
        server = null;
        ShadowToast.reset();
        sendSticker("stickerUrl", base + "/sticker-again");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(controller.get().getString(R.string.bk), ShadowToast.getTextOfLatestToast());
    }
}
