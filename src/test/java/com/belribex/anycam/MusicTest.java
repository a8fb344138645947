/*
 * Exercises the editor's music tab end to end: opening the edit screen, tapping the tab, reading
 * the strip's rows and clicking them. The chosen track is read back by reflection from
 * CutpasteActivity's private fields. Each preview is followed through the ShadowMediaPlayer
 * captured when it is created, so the last player created is the current preview. The download
 * test runs a JDK HttpServer on loopback and wraps the adapter's listener so the track's URL
 * points at that server and, on the second try, carries the served file's digest. Statics are
 * cleared before each test and the server is stopped after it.
 */
package com.belribex.anycam;

import static com.belribex.anycam.EditScreen.idle;
import static com.belribex.anycam.EditScreen.waitFor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belribex.anycam.entity.PosterBean;
import com.cameras.livephoto.R;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The music tab of the edit screen (MusicFragment): shipped tracks, preview, the template's
 * music, and a track downloaded from a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    /**
     * The asset path that both the first track row and the template's music are expected to
     * report.
     */
    private static final String TRACK_1 = "music/1/1_cf977541ce3018ec34016d5b7ea6741f.m4a";

    private ActivityController<CutpasteActivity> controller;
    /**
     * Filled in creation order by the create listener, so its last entry is the newest player.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        EditScreen.dropStaticsOfEarlierTests();
        // every data source plays for a minute
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of 0 closes the server at once, freeing its port before the next test.
            server.stop(0);
        }
    }

    private void open(PosterBean template) throws Exception {
        // Opens the editor on a 40 x 20 grey photo with the given template, or none, then runs 600
        // ms of looper time so it can settle.
        controller = EditScreen.open(EditScreen.writePhoto(40, 20, Color.GRAY, Color.GRAY), template);
        idle(600);
    }

    /** The music strip, after a tap on the music tab. */
    private RecyclerView showTab() {
        controller.get().findViewById(R.id.fc).performClick();
        idle(100);
        // Once the tab has been shown, the music panel holds the strip as its first child.
        return (RecyclerView) ((ViewGroup) controller.get().findViewById(R.id.cs)).getChildAt(0);
    }

    private View row(RecyclerView strip, int position) {
        // The row must be laid out; a position with no bound view holder makes this throw a
        // NullPointerException.
        return strip.findViewHolderForAdapterPosition(position).itemView;
    }

    /** CutpasteActivity keeps the reported track in private fields only (read at save). */
    private String reported(String field) throws Exception {
        // Reflection, because the activity offers no getter; the name must match the field in
        // CutpasteActivity exactly.
        Field f = CutpasteActivity.class.getDeclaredField(field);
        f.setAccessible(true);
        return (String) f.get(controller.get());
    }

    private ShadowMediaPlayer lastPlayer() {
        return players.get(players.size() - 1);
    }

    @Test
    public void tabListsTracksAndChoosingOnePlaysAndReportsIt() throws Exception {
        open(null);
        RecyclerView strip = showTab();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < strip.getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(strip, i).findViewById(R.id.jk)).getText().toString());
        }
        // Row 0 is the no-music entry; the three tone names follow it.
        assertEquals(List.of(controller.get().getString(R.string.bj), "Tone 440", "Tone 660", "Tone 550"), names);
        // bundled tracks are ready, the third must be downloaded
        assertEquals(View.INVISIBLE, row(strip, 1).findViewById(R.id.e6).getVisibility());
        assertEquals(View.VISIBLE, row(strip, 3).findViewById(R.id.e6).getVisibility());

        // Choosing the first bundled track reports its asset path and name and starts a preview.
        row(strip, 1).performClick();
        idle(100);
        assertEquals(TRACK_1, reported("musicPath"));
        assertEquals("Tone 440", reported("musicName"));
        ShadowMediaPlayer preview = lastPlayer();
        assertEquals(ShadowMediaPlayer.State.STARTED, preview.getState());
        // hv marks the selected row.
        assertEquals(View.VISIBLE, row(strip, 1).findViewById(R.id.hv).getVisibility());

        // Row 0 clears both reported fields and ends the preview player outright rather than
        // pausing it.
        row(strip, 0).performClick();
        idle(100);
        assertNull(reported("musicPath"));
        assertNull(reported("musicName"));
        assertEquals(ShadowMediaPlayer.State.END, preview.getState());
    }

    @Test
    public void templateMusicIsSelected() throws Exception {
        // the template's path is split on "_" as a whole: a storage path without one
        ShadowEnvironment.setExternalStoragePublicDirectory(Files.createTempDirectory("music"));
        // The underscore-separated fields of the template URL must select the first bundled track.
        open(new Gson().fromJson("{\"url\":\"https://example.invalid/1_101_0.75_1_1\",\"md5\":\"-\"}",
                PosterBean.class));
        assertEquals(TRACK_1, reported("musicPath"));
        assertEquals("Tone 440", reported("musicName"));
        RecyclerView strip = showTab();
        // The tab, shown after the template has loaded, also marks that row as selected.
        assertEquals(View.VISIBLE, row(strip, 1).findViewById(R.id.hv).getVisibility());
    }

    @Test
    public void trackIsDownloadedAndTakenOnlyWithItsMd5() throws Exception {
        byte[] track = "not really a tone".getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free loopback port, which is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers requests under this path with status 200, an exact length and the test bytes.
        server.createContext("/music/3.m4a", exchange -> {
            exchange.sendResponseHeaders(200, track.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(track);
            }
        });
        server.start();
        open(null);
        RecyclerView strip = showTab();
        MusicAdapter adapter = (MusicAdapter) strip.getAdapter();
        // the listed track, fetched from this test's server
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // A one-element array, so the lambda sees the digest the test sets later; while it is
        // null, the listed md5 stays.
        String[] md5 = {null};
        MusicAdapter.OnMusicSelectedListener tab = adapter.listener;
        // The wrapper rewrites the listed host to the loopback server before the tab's own
        // listener starts the download.
        adapter.listener = (music, isDownloaded) -> {
            music.setUrl(music.getUrl().replace("https://example.invalid", base));
            if (md5[0] != null) {
                music.setMd5(md5[0]);
            }
            tab.onMusicSelected(music, isDownloaded);
        };
        // Downloaded tracks are stored in this directory.
        File music = FilterDirectory.getDirectory(controller.get());

        // the served file is not the listed one
        row(strip, 3).performClick();
        // The download runs off the main thread, so the test polls until a toast appears.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(controller.get().getString(R.string.bk), ShadowToast.getTextOfLatestToast());
        assertNull(reported("musicPath"));
        // A mismatched digest must leave no file under the listed name and keep the download
        // marker on the row.
        assertFalse(new File(music, "3_0c10bf986a60a53fd612cf104e50c776.m4a").exists());
        assertEquals(View.VISIBLE, row(strip, 3).findViewById(R.id.e6).getVisibility());

        // The expected digest is now that of the served bytes, so the check passes.
        md5[0] = CryptoUtils.calculateMd5(track);
        row(strip, 3).performClick();
        // The file is named with the track id, an underscore, the digest and the .m4a extension.
        File file = new File(music, "3_" + md5[0] + ".m4a");
        // Waits until the reported track is the downloaded file's path.
        waitFor(() -> file.getPath().equals(reportedOrNull()));
        assertArrayEquals(track, Files.readAllBytes(file.toPath()));
        assertEquals("Tone 550", reported("musicName"));
        // The preview now plays the downloaded file, not an asset.
        assertEquals(DataSource.toDataSource(file.getPath()), lastPlayer().getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, lastPlayer().getState());
        idle(100);
        // After another frame the row hides its download marker and shows the selection marker.
        assertEquals(View.INVISIBLE, row(strip, 3).findViewById(R.id.e6).getVisibility());
        assertEquals(View.VISIBLE, row(strip, 3).findViewById(R.id.hv).getVisibility());
    }

    private String reportedOrNull() {
        // Reflection throws checked exceptions, which the waitFor predicate cannot pass on; any
        // failure counts as not yet reported.
        try {
            return reported("musicPath");
        } catch (Exception e) {
            return null;
        }
    }
}
