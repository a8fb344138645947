/*
 * Drives the edit screen's template strip and its "More" panel. A local HTTP server answers
 * downloads; its handler can send half a body, then wait on a semaphore, so a download can be seen
 * in progress. List entries carry their own URLs, so tests replace an adapter's listener with one
 * that points the chosen PosterBean at the local server by reflection, then hands on to the
 * original listener. What the activity chose (template, music, filter) is read back from
 * CutpasteActivity's private fields. Each test gets a fresh temporary external storage directory.
 */
package com.belribex.anycam;

import static com.belribex.anycam.EditScreen.idle;
import static com.belribex.anycam.EditScreen.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.belribex.anycam.binding.PaymentActivity;
import com.belribex.anycam.entity.PosterBean;
import com.belribex.entity.FilterInfo;
import com.cameras.livephoto.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The templates of the edit screen: the strip on the template tab (PosterListFragment) and the
 * full panel its "More" opens (TemplateFragment), with the shipped list templates.json. Entry 3
 * (1_104_0.75_3_1, music 3, filter 1) must be downloaded; entry 4 (2_105) is locked.
 */
@RunWith(RobolectricTestRunner.class)
public class TemplateListTest {

    /**
     * Path the server answers for entry 3. Its last part is also the file name downloaded()
     * expects in the cache.
     */
    private static final String DOWNLOAD = "/template/1_104_0.75_3_1";

    private ActivityController<CutpasteActivity> controller;
    private HttpServer server;
    /**
     * Set when the first serve call starts the server.
     */
    private String base;

    @Before
    public void setUp() throws Exception {
        EditScreen.dropStaticsOfEarlierTests();
        // template names are split on "_" over the whole path: a storage path without one
        ShadowEnvironment.setExternalStoragePublicDirectory(Files.createTempDirectory("templates"));
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void open() throws Exception {
        controller = EditScreen.open(EditScreen.writePhoto(40, 20, Color.GRAY, Color.GRAY), null);
        idle(100);
    }

    /** Serves the bytes under the path; "half" first, the rest once the gate opens. */
    private void serve(String path, byte[] body, int half, Semaphore gate) throws Exception {
        // The server is created on the first call and reused, so several paths can be served from
        // one port.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
            base = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        server.createContext(path, exchange -> {
            // The full length is declared first, so the client knows the total size and can report
            // progress while only part has arrived.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, half);
                out.flush();
                if (gate != null) {
                    // Waits at most PATIENCE_MS; if the gate is never released, the rest is sent
                    // after the timeout instead of blocking forever. The result of tryAcquire is
                    // not checked.
                    gate.tryAcquire(EditScreen.PATIENCE_MS, TimeUnit.MILLISECONDS);
                }
                out.write(body, half, body.length - half);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the server thread can see it.
                Thread.currentThread().interrupt();
            }
        });
    }

    private static byte[] asset(String path) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
            return in.readAllBytes();
        }
    }

    /** The list entry's own field, pointed at this test's server. */
    private static void set(PosterBean poster, String name, String value) {
        try {
            Field field = PosterBean.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(poster, value);
        } catch (ReflectiveOperationException e) {
            // A reflection failure is rethrown as AssertionError, so the test fails at once
            // instead of passing on a checked exception.
            throw new AssertionError(e);
        }
    }

    /** CutpasteActivity keeps what was chosen in private fields. */
    private Object reported(String name) throws Exception {
        Field field = CutpasteActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(controller.get());
    }

    private RecyclerView list(int id) {
        return (RecyclerView) controller.get().findViewById(id);
    }

    private View row(RecyclerView list, int position) {
        // Scrolling first makes the position bound; findViewHolderForAdapterPosition returns null
        // for a position that has no bound holder. The idle lets layout run.
        list.scrollToPosition(position);
        idle(50);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private File downloaded() {
        return new File(CacheFileUtils.getCacheDir(controller.get()), "1_104_0.75_3_1");
    }

    @Test
    public void stripListsTemplatesAndChoosingOneLoadsItWithItsMusicAndFilter() throws Exception {
        open();
        RecyclerView strip = list(R.id.template_list);
        // Five entries from templates.json.
        assertEquals(5, strip.getAdapter().getItemCount());
        View json = row(strip, 1);
        // The visibilities of these three children tell the rows apart: row 1 is compared with
        // rows 2, 3 and 4 below.
        assertEquals(View.INVISIBLE, json.findViewById(R.id.e6).getVisibility());
        assertEquals(View.VISIBLE, json.findViewById(R.id.ed).getVisibility());
        assertEquals(View.GONE, json.findViewById(R.id.eb).getVisibility());
        assertEquals(View.INVISIBLE, row(strip, 2).findViewById(R.id.ed).getVisibility());
        assertEquals(View.VISIBLE, row(strip, 3).findViewById(R.id.e6).getVisibility());
        assertEquals(View.VISIBLE, row(strip, 4).findViewById(R.id.eb).getVisibility());

        // The filter names must be loaded first so the template's filter can be resolved when it
        // is chosen.
        waitFor(() -> controller.get().filterFragment.getFilterName(2) != null);
        row(strip, 1).performClick();
        ViewGroup canvas = (ViewGroup) controller.get().findViewById(R.id.fg);
        // Eight canvas children means the JSON poster has fully loaded.
        waitFor(() -> canvas.getChildCount() == 8);
        assertEquals("template/2_102_0.75_2_2", reported("templatePath"));
        assertEquals("music/2/2_0113f784376b1a2aec081216a39ac807.m4a", reported("musicPath"));
        assertEquals("Glow", ((FilterInfo) reported("selectedFilterInfo")).getName());
        assertEquals(View.VISIBLE, row(strip, 1).findViewById(R.id.hv).getVisibility());
    }

    @Test
    public void lockedTemplateOpensThePaymentScreenInstead() throws Exception {
        open();
        // Drains the activity starts recorded so far, so the next check sees only the payment
        // start.
        while (shadowOf(controller.get()).getNextStartedActivity() != null) {
            // earlier starts are not this test's
        }
        row(list(R.id.template_list), 4).performClick();
        assertPaymentOpenedAndNothingApplied();
        // the panel keeps the same rule
        controller.get().findViewById(R.id.template_more).performClick();
        idle(100);
        // In the panel the click goes to the tile's eh child, not the tile itself.
        row(list(R.id.template_grid), 4).findViewById(R.id.eh).performClick();
        assertPaymentOpenedAndNothingApplied();
    }

    private void assertPaymentOpenedAndNothingApplied() throws Exception {
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("从在线模板", started.getStringExtra("source"));
        // No template path is recorded when payment opens instead.
        assertNull(reported("templatePath"));
    }

    @Test
    public void panelDownloadsTemplateAndMusicWithProgressThenSelectsIt() throws Exception {
        // Asset 1_101 is served under entry 3's path, so the saved file can later be checked by
        // MD5.
        byte[] template = asset("template/1_101_0.75_1_1");
        byte[] track;
        // the server's copy of music 3, with the MD5 both lists give
        try (InputStream in = getClass().getResourceAsStream("/server/3.m4a")) {
            track = in.readAllBytes();
        }
        // No permits at first: the handler blocks after the first half until release.
        Semaphore gate = new Semaphore(0);
        serve(DOWNLOAD, template, template.length / 2, gate);
        // With half 0 and no gate, the whole track is written in one go.
        serve("/music/3.m4a", track, 0, null);
        open();
        waitFor(() -> controller.get().filterFragment.getFilterName(1) != null);
        controller.get().findViewById(R.id.template_more).performClick();
        idle(100);
        RecyclerView grid = list(R.id.template_grid);
        PosterAdapter adapter = (PosterAdapter) grid.getAdapter();
        // The panel's own listener is kept so the wrapper can hand each call on to it after
        // recording the bean and rewriting its URLs.
        PosterAdapter.OnPosterActionListener panel = adapter.listener;
        PosterBean[] fetched = {null};
        adapter.listener = new PosterAdapter.OnPosterActionListener() {
            @Override
            public void onPosterClick(PosterBean poster) {
                panel.onPosterClick(poster);
            }

            @Override
            public void onPosterDownload(PosterBean poster) {
                fetched[0] = poster;
                set(poster, "url", base + DOWNLOAD);
                set(poster, "musicUrl", base + "/music/3.m4a");
                panel.onPosterDownload(poster);
            }
        };
        assertEquals(View.VISIBLE, row(grid, 3).findViewById(R.id.e6).getVisibility());

        row(grid, 3).findViewById(R.id.eh).performClick();
        waitFor(() -> fetched[0].getProgress() > 0);
        // half the file is there
        assertTrue(fetched[0].isDownloading());
        // Only half the bytes have been sent, so progress cannot yet be above 50.
        assertTrue(fetched[0].getProgress() <= 50);
        View tile = row(grid, 3);
        assertEquals(View.VISIBLE, tile.findViewById(R.id.fy).getVisibility());
        assertEquals(View.GONE, tile.findViewById(R.id.e6).getVisibility());

        // Releasing the gate sends the rest; the panel is hidden once the template has been
        // chosen.
        gate.release();
        Fragment shown = controller.get().getSupportFragmentManager().findFragmentByTag(TemplateFragment.class.getName());
        waitFor(shown::isHidden);
        // handed on as far as the preview's load, which reads the file by its absolute path and
        // so stops at WfParser's blank RandomAccessFile mode (in the sticker layer's background task)
        assertEquals("7760eddc43d52e77763169ce5788f030", CryptoUtils.calculateMd5(downloaded()));
        assertSame(fetched[0], reported("selectedTemplate"));
        assertEquals(downloaded().getPath(), reported("templatePath"));
        File music = new File(FilterDirectory.getDirectory(controller.get()), "3_0c10bf986a60a53fd612cf104e50c776.m4a");
        assertEquals(music.getPath(), reported("musicPath"));
        assertEquals("Tone 550", reported("musicName"));
        assertEquals("Warm", ((FilterInfo) reported("selectedFilterInfo")).getName());
        // The bean's downloading flag is cleared once everything is done.
        assertFalse(fetched[0].isDownloading());
    }

    @Test
    public void stripDropsADownloadWithAnotherMd5() throws Exception {
        // Serves a different template (2_102) whole under entry 3's path, so its MD5 differs from
        // the one the list gives.
        serve(DOWNLOAD, asset("template/2_102_0.75_2_2"), 0, null);
        open();
        RecyclerView strip = list(R.id.template_list);
        PosterAdapter2 adapter = (PosterAdapter2) strip.getAdapter();
        PosterAdapter2.OnPosterSelectedListener tab = adapter.listener;
        // Rewrites the bean's URL to the local server, then hands on to the strip's own listener.
        adapter.listener = (poster, isDownloaded) -> {
            set(poster, "url", base + DOWNLOAD);
            tab.onPosterSelected(poster, isDownloaded);
        };
        row(strip, 3).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(controller.get().getString(R.string.bk), ShadowToast.getTextOfLatestToast());
        // The mismatched download is told with string bk, no file is kept, no template is
        // recorded, and the row's e6 child is still visible.
        assertFalse(downloaded().exists());
        assertNull(reported("templatePath"));
        assertEquals(View.VISIBLE, row(strip, 3).findViewById(R.id.e6).getVisibility());
    }
}
