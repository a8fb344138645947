/*
 * Drives saving from the editor. The save button starts an export to video, then the editor starts
 * SaveActivity with the file path, and that screen shows the first frame, an ad and a share
 * action. Before each editor opens, external and public storage are pointed at one temporary
 * folder. Statics and the recorded muxer tracks are cleared so tests do not see each other's
 * state. The muxing tests register tracks with ShadowMediaExtractor, or leave them out, to choose
 * between a joined video and a failed save, while a custom muxer shadow records each track's MIME
 * type.
 */
package com.belribex.anycam;

import static com.belribex.anycam.EditScreen.idle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cameras.livephoto.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Saving from the edit screen: the export to video, the save screen and sharing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveTest {

    /**
     * The photo's opaque colour; the logo colour checked below is derived from it.
     */
    private static final int PHOTO = Color.rgb(40, 120, 200);
    private static final String TRACK_1 = "music/1/1_cf977541ce3018ec34016d5b7ea6741f.m4a";

    /** Robolectric's muxer, noting the MIME type of every track it is given. */
    @Implements(MediaMuxer.class)
    public static class TrackRecordingMuxer extends ShadowMediaMuxer {
        /**
         * Static because Robolectric creates the shadow instances; the list lasts across tests, so
         * openEditor clears it.
         */
        static final List<String> tracks = new ArrayList<>();

        @Implementation
        protected static int nativeAddTrack(long nativeObject, String[] keys, Object[] values) {
            // Each format arrives as parallel key and value arrays; the value at the MIME key's
            // index is recorded before the usual shadow behaviour runs, so every added format must
            // carry a MIME key.
            tracks.add((String) values[Arrays.asList(keys).indexOf(MediaFormat.KEY_MIME)]);
            return ShadowMediaMuxer.nativeAddTrack(nativeObject, keys, values);
        }
    }

    private CutpasteActivity editor;

    @Before
    public void openEditor() throws Exception {
        EditScreen.dropStaticsOfEarlierTests();
        TrackRecordingMuxer.tracks.clear();
        // Robolectric keeps the shared folders (Movies) apart from external storage; on a phone,
        // where the share sheet's file provider looks for them, they lie in it
        Path storage = Files.createTempDirectory("storage");
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        // A 40 x 20 photo in a single colour, with no template.
        editor = EditScreen.open(EditScreen.writePhoto(40, 20, PHOTO, PHOTO), null).get();
        idle(600);
    }

    /** Taps save and waits (the export records about ten seconds) for the screen it opens. */
    private Intent save() {
        editor.findViewById(R.id.b2).performClick();
        // Up to 120 steps of 100 ms, 12 seconds of looper time, stopping as soon as an activity
        // has been queued.
        for (int i = 0; i < 120 && shadowOf(editor).peekNextStartedActivity() == null; i++) {
            idle(100);
        }
        // get rather than peek, so the intent is consumed.
        Intent next = shadowOf(editor).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(SaveActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void savedVideoOpensTheSaveScreenWhichSharesIt() throws Exception {
        Intent next = save();
        String path = next.getStringExtra("videoPath");
        File video = new File(path);
        assertTrue(video.length() > 0);
        // The saved video is handed to the media scanner.
        assertEquals(path, ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        // The save button is enabled again once saving ends.
        assertTrue(editor.findViewById(R.id.b2).isEnabled());
        // the stand-in encoder's first sample: the photo, the watermark in the lower right
        Bitmap first = BitmapFactory.decodeFile(path);
        assertEquals(320, first.getWidth());
        // The frame is 320 wide, and its centre at 160, 80 shows the photo colour.
        assertClose(PHOTO, first.getPixel(160, 80));
        // the logo (72 x 24 at this density, white at alpha 160) 12 dp from the right, 10 from the bottom
        int logo = Color.rgb(40 + 215 * 160 / 255, 120 + 135 * 160 / 255, 200 + 55 * 160 / 255);
        // The logo's centre: x = 320 - 12 - 72 / 2 = 272 and y = 160 - 10 - 24 / 2 = 138.
        assertClose(logo, first.getPixel(320 - 12 - 36, 160 - 10 - 12));

        SaveActivity screen = Robolectric.buildActivity(SaveActivity.class, next).setup().visible().get();
        assertEquals(path, ((TextView) screen.findViewById(R.id.save_path)).getText().toString());
        Bitmap frame = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.save_frame)).getDrawable()).getBitmap();
        assertEquals(320, frame.getWidth());
        // The frame shown on the save screen must match the photo exactly, unlike the decoded
        // sample above.
        assertEquals(PHOTO, frame.getPixel(160, frame.getHeight() / 2));
        // AdFragment fills the ad container with exactly one child view.
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.save_ad_container) instanceof AdFragment);
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.save_ad_container)).getChildCount());

        screen.findViewById(R.id.save_share).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The real send intent is wrapped inside the chooser.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(screen.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI must read the saved video back byte for byte, which needs the file
        // provider to find it in external storage.
        try (InputStream in = screen.getContentResolver().openInputStream(file)) {
            assertArrayEquals(Files.readAllBytes(video.toPath()), in.readAllBytes());
        }
    }

    @Test
    @Config(shadows = TrackRecordingMuxer.class)
    public void chosenTrackIsMuxedIn() throws Exception {
        // what the media framework's reader finds in the chosen track and in the silent video; an
        // asset is told by its place in the app's asset package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor track = RuntimeEnvironment.getApplication().getAssets().openFd(TRACK_1)) {
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(track.getFileDescriptor(), track.getStartOffset(),
                    track.getLength()), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), new byte[64]);
        }
        // The silent video the encoder writes under the app's root folder is registered as one 320
        // x 160 AVC track.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(AppDirectories.getRootDir(editor) + "/noMusicVideo.mp4"),
                MediaFormat.createVideoFormat("video/avc", 320, 160), new byte[500]);

        // With a track chosen, saving must join music and video.
        chooseFirstTrack();
        File video = new File(save().getStringExtra("videoPath"));

        // the encoder's track of the silent video, then the music and that video joined
        assertEquals(Arrays.asList("video/avc", "audio/mp4a-latm", "video/avc"), TrackRecordingMuxer.tracks);
        assertTrue(video.length() > 0);
    }

    @Test
    public void muxThatFailsOpensNoSaveScreen() {
        // the media framework's reader knows neither the chosen track nor the silent video
        chooseFirstTrack();
        // Nothing is registered with the extractor, so joining fails.
        editor.findViewById(R.id.b2).performClick();
        // Polls for up to 12 seconds of looper time for the failure toast.
        for (int i = 0; i < 120 && ShadowToast.getLatestToast() == null; i++) {
            idle(100);
        }
        assertEquals(editor.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
        // A failed save starts no save screen, and the button is enabled again.
        assertNull(shadowOf(editor).peekNextStartedActivity());
        assertTrue(editor.findViewById(R.id.b2).isEnabled());
    }

    @Test
    public void recorderStartsAgainAfterAFailedStartAndPutsTheWatermarkOnTheTrimmedFrame() {
        // 79 x 40 is trimmed to the 64 x 32 in its middle: 7 px off the left, 4 off the top
        View view = new View(editor);
        view.setBackgroundColor(Color.BLACK);
        view.layout(0, 0, 79, 40);
        Rect rect = new Rect(0, 0, 79, 40);
        Bitmap mark = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        mark.eraseColor(Color.WHITE);
        File video = new File(editor.getCacheDir(), "recorded.mp4");
        FrameVideoRecorder recorder = new FrameVideoRecorder();
        try {
            // The target's folder does not exist, so the muxer cannot open it and the recorder
            // throws a RuntimeException.
            recorder.record(view, rect, 500, new File(video, "in-no-folder.mp4"));
            fail("the muxer cannot open its file");
        } catch (RuntimeException expected) {
        }
        // The same recorder must record again after its failed start; the mark is placed at 47, 12
        // in view coordinates.
        recorder.setWatermark(mark, 47, 12).record(view, rect, 500, video);
        // Runs 1000 ms of looper time so the recording can finish.
        idle(1000);
        // the mark covers 40..55 x 8..23 of the frame
        Bitmap first = BitmapFactory.decodeFile(video.getPath());
        // In view coordinates the mark spans 47..62 by 12..27; less the 7 and 4 pixels trimmed, 47
        // - 7 = 40 and 12 - 4 = 8, so 52, 12 falls inside it.
        assertClose(Color.WHITE, first.getPixel(52, 12));
        // x = 36 lies left of the mark's first column, 40, so the view's black shows there.
        assertClose(Color.BLACK, first.getPixel(36, 12));
    }

    /** Opens the music panel and picks its first track. */
    private void chooseFirstTrack() {
        editor.findViewById(R.id.fc).performClick();
        idle(100);
        RecyclerView strip = (RecyclerView) ((ViewGroup) editor.findViewById(R.id.cs)).getChildAt(0);
        // Position 1, because position 0 is the no-music entry.
        strip.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle(100);
    }

    /** The same colour but for a few steps of JPEG encoding. */
    private static void assertClose(int expected, int actual) {
        String message = Integer.toHexString(expected) + " vs " + Integer.toHexString(actual);
        // Each colour channel may differ by at most 4; alpha is not compared.
        assertTrue(message, Math.abs(Color.red(expected) - Color.red(actual)) <= 4);
        assertTrue(message, Math.abs(Color.green(expected) - Color.green(actual)) <= 4);
        assertTrue(message, Math.abs(Color.blue(expected) - Color.blue(actual)) <= 4);
    }
}
