/*
 * Runs whole screens under Robolectric to check the payment offer, the signing check, the update
 * dialog and the default crash handler. Each test first clears statics left by earlier tests,
 * because the offer count outlives any single activity. Editor entries are opened through
 * EditScreen, and the activity each entry starts is read back. The update flow goes from
 * WelcomeActivity into MainActivity, which shows the dialog, then through the shadow
 * DownloadManager and a completion broadcast to the install intent. Process kills are observed
 * through ShadowProcess instead of ending the JVM.
 */
package com.belribex.anycam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import com.belribex.anycam.binding.PaymentActivity;
import com.cameras.livephoto.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * The payment offer, the app-signature check, the update dialog with its download over the system
 * DownloadManager, and the crash handler. That the refused licence keeps the ads and the export
 * watermark is shown by ExitAndAdTest.saveScreenShowsTheServedInterstitial and
 * SaveTest.savedVideoOpensTheSaveScreenWhichSharesIt.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceUpdateCrashTest {

    /**
     * Nothing is fetched from this URL: the shadow DownloadManager only records requests, and the
     * test writes the finished file itself.
     */
    private static final String APK_URL = "http://127.0.0.1:1/livephoto-2.1.apk";

    @Before
    public void setUp() throws Exception {
        // Editor statics must be reset here, or entries counted in another test would shift which
        // entry shows the offer.
        EditScreen.dropStaticsOfEarlierTests();
    }

    /** The screen the editor asked for on opening, as "class source", or null. */
    private static String offerOnEntry(File photo) {
        // Each call opens a new editor over the same photo; the next started activity, if there is
        // one, is what that entry launched.
        Intent next = shadowOf(EditScreen.open(photo, null).get()).getNextStartedActivity();
        // Class name, a space, then the "source" extra, so one string comparison covers both.
        return next == null ? null : next.getComponent().getClassName() + " " + next.getStringExtra("source");
    }

    @Test
    public void secondEditorEntryOffersPaymentOnce() throws Exception {
        File photo = EditScreen.writePhoto(40, 20, Color.GRAY, Color.GRAY);
        List<String> offers = new ArrayList<>();
        for (int entry = 1; entry <= 3; entry++) {
            offers.add(offerOnEntry(photo));
        }
        // Entries 1 to 3 give null, then the offer with source "auto", then null again: only the
        // second entry offers, and only once.
        assertEquals(Arrays.asList(null, PaymentActivity.class.getName() + " auto", null), offers);
    }

    @Test
    public void paymentScreenSeenBeforeSkipsTheOffer() throws Exception {
        File photo = EditScreen.writePhoto(40, 20, Color.GRAY, Color.GRAY);
        assertNull(offerOnEntry(photo));
        // opened from a locked filter on the first visit
        Robolectric.buildActivity(PaymentActivity.class, new Intent().putExtra("source", "\u4ece\u6ee4\u955c")).setup();
        // Once the payment screen has been seen by another route, the second entry no longer
        // offers it.
        assertNull(offerOnEntry(photo));
    }

    @Test
    public void foreignSigningCertificateAsksForTheKill() {
        Application app = RuntimeEnvironment.getApplication();
        // Replaces the package's certificate with three arbitrary bytes, which the app's signature
        // check does not accept.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(new byte[] {1, 2, 3})};
        // Checked first, so the later assertion proves that creating MainActivity caused the kill.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        Robolectric.buildActivity(MainActivity.class).create();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** The update dialog on the camera screen, the app started from its launcher with an update reply stored. */
    private static UpdateDialog showUpdate(String forceUpdate) {
        Application app = RuntimeEnvironment.getApplication();
        // Stores a successful update reply whose forceUpdate is the argument, with version 2.1, a
        // size of 3145728 bytes, and the download URL.
        UserPrefs2.saveString(app, UserPrefs2.KEY_UPDATE_CONFIG, "{\"code\":200,\"data\":{\"forceUpdate\":\"" + forceUpdate + "\","
                + "\"version\":\"2.1\",\"size\":\"3145728\",\"md5\":\"0123\","
                + "\"description\":\"Faster saving\",\"url\":\"" + APK_URL + "\"}}");
        UserPrefs2.saveBoolean(app, UserPrefs2.KEY_IS_NEED_UPDATE, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Welcome is set up first and the intent it starts is replayed into MainActivity, so the
        // camera screen starts as it would from the launcher; the dialog it shows is the latest
        // one.
        Intent main = shadowOf(Robolectric.buildActivity(WelcomeActivity.class).setup().get()).getNextStartedActivity();
        Robolectric.buildActivity(MainActivity.class, main).setup();
        return (UpdateDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void updateButtonDownloadsTheApkWhichIsInstalledWhenComplete() throws Exception {
        UpdateDialog dialog = showUpdate("0");
        Context context = dialog.getContext();
        // The title is the update string followed by the version in brackets.
        assertEquals(context.getString(R.string.dl) + "(2.1)", dialog.titleView.getText().toString());
        // 3145728 bytes divided by 1048576 gives the size shown with two decimals, 3.00; the
        // description follows after a blank line.
        assertEquals(context.getString(R.string.dj) + "2.1\n" + context.getString(R.string.dg) + "3.00\n\nFaster saving",
                ((TextView) dialog.findViewById(R.id.umeng_update_content)).getText().toString());

        // Pressing update closes the dialog and hands the download to DownloadManager.
        dialog.okButton.performClick();
        assertFalse(dialog.isShowing());
        Application app = RuntimeEnvironment.getApplication();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(APK_URL, request.getUri().toString());
        // The request writes straight to the app's apk path, which is the file the completion
        // handler later reads.
        assertEquals(Uri.fromFile(new File(StoragePaths.getApkPath())), request.getDestination());

        // the system's download finishes and tells the registered monitor
        byte[] apk = {0x50, 0x4b, 3, 4};
        // Written here because the shadow manager downloads nothing.
        Files.write(new File(StoragePaths.getApkPath()).toPath(), apk);
        // The status is set before the broadcast, so it is already in place when the completion
        // handler runs.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        // The broadcast is delivered on the main looper, so the looper must run before the install
        // intent exists.
        shadowOf(Looper.getMainLooper()).idle();

        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent's content URI must read back exactly the bytes written above.
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
        // The completion is also logged under the AdStatistics tag, with the id the broadcast
        // carried.
        assertEquals("download complete id=0", ShadowLog.getLogsForTag("AdStatistics").get(0).msg);
    }

    @Test
    public void forcedUpdateCancelEndsTheApp() {
        UpdateDialog dialog = showUpdate("1");
        // A forced update ("1") labels the cancel button with the di string.
        assertEquals(dialog.getContext().getString(R.string.di), dialog.cancelButton.getText().toString());
        // drops the kill the camera screen's signature check recorded (a test build has no signature)
        ShadowProcess.reset();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        dialog.cancelButton.performClick();
        // Cancelling a forced update kills the process instead of only closing the dialog.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void crashHandlerDropsOnlyTheFinalizeTimeout() {
        // as the application's start installed it
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler was installed when the Robolectric application started.
        assertTrue(handler instanceof CrashReporter.UncaughtHandler);
        // Named like the runtime's finalizer watchdog thread; the thread is never started, only
        // passed as the source.
        Thread watchdog = new Thread("FinalizerWatchdogDaemon");

        // A finalize() timeout on that thread is dropped: nothing reaches the CrashSdk log.
        handler.uncaughtException(watchdog, new TimeoutException("android.graphics.Bitmap.finalize() timed out after 10 seconds"));
        assertTrue(ShadowLog.getLogsForTag("CrashSdk").isEmpty());

        // A different timeout on the same thread, and any other exception on another thread, are
        // both still recorded.
        handler.uncaughtException(watchdog, new TimeoutException("java.net.Socket.read() timed out"));
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("broken"));
        List<String> recorded = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CrashSdk")) {
            recorded.add(item.msg);
        }
        // The recorded list serves as the failure message, so a mismatch shows what was actually
        // logged.
        assertTrue(recorded.toString(), recorded.stream().anyMatch(m -> m.contains("Socket.read() timed out")));
        assertTrue(recorded.toString(), recorded.stream().anyMatch(m -> m.contains("IllegalStateException: broken")));
    }
}
