/*
 * Drives the edit screen's exit flow and the app's ad paths under Robolectric. A local
 * AdServerStandIn answers the ad request, and back then shows either the plain ConfirmFragment or
 * the AdDialog, whose buttons open the ad, stay or finish the editor. Other tests check that a GET
 * query value is encoded whole, that SaveActivity shows its ad, that each ad link type starts its
 * own screen or download, that the home gallery binds gallery rows and ad rows, and that an upload
 * posts the file and its form fields. Network work always ends before any assert: each test waits
 * for running calls to finish, then idles the main looper.
 */
package com.belribex.anycam;

import static com.belribex.anycam.EditScreen.waitFor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belribex.anycam.binding.PaymentActivity;
import com.belribex.anycam.entity.ApiAdInfo;
import com.belribex.anycam.entity.GalleryBean;
import com.belribex.anycam.entity.HomeGalleryBean;
import com.cameras.livephoto.R;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The exit flow of the edit screen, the ads (served by AdServerStandIn), a GET query, the web page
 * and the picture upload (taken by UploadServerStandIn).
 */
@RunWith(RobolectricTestRunner.class)
public class ExitAndAdTest {

    private AdServerStandIn adServer;

    @Before
    public void setUp() throws Exception {
        // Runs before the pref is saved, so state left by an earlier test in the same JVM is gone
        // before this test writes its own setting and opens a screen.
        EditScreen.dropStaticsOfEarlierTests();
        // the server's setting that lets the quit-edit ad show
        UserPrefs2.saveString(RuntimeEnvironment.getApplication(), UserPrefs2.KEY_AD_QUIT_PIC_EDIT, "true");
    }

    @After
    public void stopServer() {
        // adServer is set only by serveAd, so tests that never call it leave it null and nothing
        // is stopped.
        if (adServer != null) {
            adServer.stop();
        }
    }

    private void serveAd(String linkType, String linkId) throws Exception {
        adServer = new AdServerStandIn(linkType, linkId);
        // AdRequester.serverAddress is static, so it must be set before the screen under test is
        // created for that screen's ad request to reach this server.
        AdRequester.serverAddress = adServer.getAddress();
    }

    /** Waits for the requests on the way and for what they post to the main thread. */

    private static void waitForRequests() throws Exception {
        // The dispatcher count reaches 0 only once every call has finished; idling the main looper
        // after that runs the callbacks those calls posted, so swapping the two steps could leave
        // an answer unhandled.
        waitFor(() -> HttpClientHolder.getClient().dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CutpasteActivity openEditor() throws Exception {
        // A 40 x 20 photo in one grey. waitForRequests lets the editor's ad request end before the
        // test presses back, so whether an AdDialog or a ConfirmFragment shows depends on the ad
        // answer, not on timing.
        CutpasteActivity editor =
                EditScreen.open(EditScreen.writePhoto(40, 20, Color.GRAY, Color.GRAY), null).get();
        waitForRequests();
        return editor;
    }

    private static void back(CutpasteActivity editor) {
        // Idling after the click lets the fragment transactions it posts finish before the caller
        // looks a dialog up by tag; click below does the same.
        editor.findViewById(R.id.b1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(android.support.v4.app.DialogFragment dialog, int id) {
        dialog.getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void failedAdRequestLeavesThePlainExitConfirmWhoseOkLeaves() throws Exception {
        // No serveAd call here, and the test expects back to show only ConfirmFragment, carrying
        // the message string R.string.cb.
        CutpasteActivity editor = openEditor();

        back(editor);
        ConfirmFragment confirm = (ConfirmFragment) editor.getSupportFragmentManager()
                .findFragmentByTag(ConfirmFragment.class.getName());
        assertTrue(confirm.isShowing());
        assertNull(editor.getSupportFragmentManager().findFragmentByTag(AdDialog.class.getName()));
        assertEquals(editor.getString(R.string.cb),
                ((TextView) confirm.getView().findViewById(R.id.confirm_message)).getText().toString());
        // Cancel only dismisses: the editor keeps running, and a second back shows the confirm
        // again, whose affirm button finishes it.
        click(confirm, R.id.confirm_cancel);
        assertFalse(confirm.isShowing());
        assertFalse(editor.isFinishing());

        back(editor);
        confirm = (ConfirmFragment) editor.getSupportFragmentManager()
                .findFragmentByTag(ConfirmFragment.class.getName());
        click(confirm, R.id.confirm_affirm);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void servedAdShowsTheAdDialogWhoseButtonsFollowStayAndLeave() throws Exception {
        // linkType "1" carries a page URL; eachAdLinkTypeStartsWhatItNames shows that type 1 opens
        // WebActivity with it in the "url" extra.
        serveAd("1", "http://127.0.0.1/offer.html");
        CutpasteActivity editor = openEditor();

        back(editor);
        AdDialog dialog = (AdDialog) editor.getSupportFragmentManager()
                .findFragmentByTag(AdDialog.class.getName());
        assertTrue(dialog.isShowing());
        ImageView image = (ImageView) dialog.getView().findViewById(R.id.ad_image);
        // The ad image loads asynchronously, so the clicks wait until a drawable is set.
        waitFor(() -> image.getDrawable() != null);

        // The image click starts WebActivity but leaves the dialog showing, which is why ad_cancel
        // can be clicked next.
        click(dialog, R.id.ad_image);
        Intent page = shadowOf(editor).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://127.0.0.1/offer.html", page.getStringExtra("url"));

        // ad_cancel keeps the editor; only ad_exit, after a fresh back, finishes it.
        click(dialog, R.id.ad_cancel);
        assertFalse(dialog.isShowing());
        assertFalse(editor.isFinishing());

        back(editor);
        dialog = (AdDialog) editor.getSupportFragmentManager().findFragmentByTag(AdDialog.class.getName());
        click(dialog, R.id.ad_exit);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void adDialogRestoredByARotationStillOpensItsAd() throws Exception {
        serveAd("1", "http://127.0.0.1/offer.html");
        ActivityController<CutpasteActivity> screen =
                EditScreen.open(EditScreen.writePhoto(40, 20, Color.GRAY, Color.GRAY), null);
        waitForRequests();
        // Back on the first instance adds the AdDialog to the fragment manager, so recreate brings
        // it back from the saved state.
        back(screen.get());
        // the new instance's own ad request gets no answer
        AdRequester.serverAddress = "http://127.0.0.1:1";
        // recreate destroys and rebuilds the activity the way a configuration change would.
        screen.recreate();
        waitForRequests();

        CutpasteActivity editor = screen.get();
        // The new instance got no ad, so the URL the restored dialog opens can only come from what
        // the dialog kept across the recreate.
        click((AdDialog) editor.getSupportFragmentManager().findFragmentByTag(AdDialog.class.getName()), R.id.ad_image);
        assertEquals("http://127.0.0.1/offer.html", shadowOf(editor).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void getSendsEachQueryValueWhole() throws Exception {
        // Port 0 lets the system pick a free port, read back with getAddress; the handler answers
        // with the raw, still encoded query as plain text.
        HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        echo.createContext("/", exchange -> AdServerStandIn.answer(exchange, "text/plain",
                exchange.getRequestURI().getRawQuery().getBytes(StandardCharsets.UTF_8)));
        echo.start();
        final String[] answer = new String[1];
        try {
            Map<String, String> params = new HashMap<>();
            // The value holds a space, an ampersand, an equals sign and a non-ASCII letter, each
            // of which would split or garble the query if sent as is.
            params.put("q", "a b&c=d \u00e9");
            HttpUtils.getPlain("http://127.0.0.1:" + echo.getAddress().getPort() + "/", params, into(answer));
            waitFor(() -> answer[0] != null);
        } finally {
            // stop(0) sits in finally so the server is closed even when waitFor throws.
            echo.stop(0);
        }
        // A single piece after splitting the raw query on "&" means the ampersand inside the value
        // was percent-encoded; decoding must then give back exactly q=value.
        assertEquals(1, answer[0].split("&").length);
        assertEquals("q=a b&c=d \u00e9", URLDecoder.decode(answer[0], "UTF-8"));
    }

    @Test
    public void saveScreenShowsTheServedInterstitial() throws Exception {
        // linkType "2" opens the link in a browser through ACTION_VIEW, as the link type test also
        // shows.
        serveAd("2", "http://127.0.0.1/offer.html");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SaveActivity.class)
                .putExtra("videoPath", "/nowhere.mp4");
        SaveActivity screen = Robolectric.buildActivity(SaveActivity.class, intent).setup().visible().get();
        waitForRequests();

        // Once the ad answer is in, R.id.a_ must be visible and R.id.a9 gets the ad image, whose
        // click starts the view intent.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.a_).getVisibility());
        ImageView image = (ImageView) screen.findViewById(R.id.a9);
        waitFor(() -> image.getDrawable() != null);
        image.performClick();
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1/offer.html", browser.getDataString());
    }

    @Test
    public void eachAdLinkTypeStartsWhatItNames() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // links[type - 1] is the link for each linkType: a page for 1, a site for 2, an apk for 3,
        // and nothing for 4.
        String[] links = {"http://127.0.0.1/page.html", "http://127.0.0.1/site", "http://127.0.0.1/app.apk", ""};
        for (int type = 1; type <= 4; type++) {
            // Each ApiAdInfo is parsed from JSON, so the handler sees the same fields a server
            // answer would give.
            AdClickHandler.handleAdClick(activity, new Gson().fromJson("{\"id\":\"7\",\"isStatAd\":\"1\",\"name\":\"App\","
                    + "\"linkType\":\"" + type + "\",\"linkId\":\"" + links[type - 1] + "\"}", ApiAdInfo.class), 5);
        }

        // the latest first
        Intent payment = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
        assertEquals("\u4eceAD", payment.getStringExtra("source"));

        // Type 3 starts no activity; it enqueues one DownloadManager request for the apk link,
        // which is why only three intents are popped.
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals(links[2], shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());

        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(links[1], browser.getDataString());

        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        // Building WebActivity from the popped intent checks the whole path: its content view's
        // first child is a WebView that was told to load the page link.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, page).setup().get();
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(links[0], shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void homeGalleryBindsGalleryItemsAndAds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // withMusic holds a gallery bean with a music template; ad holds only an ApiAdInfo with a
        // name.
        HomeGalleryBean withMusic = new HomeGalleryBean();
        withMusic.setGalleryBean(new Gson().fromJson("{\"name\":\"Waves\",\"template\":"
                + "{\"musicId\":\"3\",\"musicUrl\":\"http://127.0.0.1/3.m4a\",\"musicMd5\":\"ab\"}}", GalleryBean.class));
        HomeGalleryBean ad = new HomeGalleryBean();
        ad.setApiAdInfo(new Gson().fromJson("{\"name\":\"Other app\"}", ApiAdInfo.class));
        HomeGalleryAdapter adapter = new HomeGalleryAdapter(activity);
        final List<Object> clicked = new ArrayList<>();
        // The listener records each callback's argument in call order, so the final assert shows
        // both which callback ran and in what order.
        adapter.listener = new HomeGalleryAdapter.OnGalleryItemClickListener() {
            @Override
            public void onGalleryClick(GalleryBean item) {
                clicked.add(item);
            }

            @Override
            public void onAdClick(ApiAdInfo item) {
                clicked.add(item);
            }
        };
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // setData followed by idling the main looper lets the RecyclerView lay out both rows
        // before getChildAt is used.
        adapter.setData(Arrays.asList(withMusic, ad), true);
        shadowOf(Looper.getMainLooper()).idle();

        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        // Both kinds of row put their name in R.id.jl; R.id.ed is visible for the gallery item and
        // invisible for the ad.
        assertEquals("Waves", ((TextView) first.findViewById(R.id.jl)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.ed).getVisibility());
        assertEquals("Other app", ((TextView) second.findViewById(R.id.jl)).getText().toString());
        assertEquals(View.INVISIBLE, second.findViewById(R.id.ed).getVisibility());
        // The ad row is clicked first, so the recorded list must read ad info, then gallery bean.
        second.performClick();
        first.performClick();
        assertEquals(Arrays.asList(ad.getApiAdInfo(), withMusic.getGalleryBean()), clicked);
    }

    /** A callback that keeps the body of the answer in answer[0]. */
    private static ResponseCallback into(String[] answer) {
        // Only onResponse fills the array; onStart, onError and onComplete do nothing, so after an
        // error answer[0] stays null and the waiting caller keeps polling.
        return new ResponseCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResponse(Object response) {
                // The cast takes the body as a String; both the GET and the upload tests read it
                // as text.
                answer[0] = (String) response;
            }

            @Override
            public void onError() {
            }

            @Override
            public void onComplete() {
            }
        };
    }

    @Test
    public void uploadPostsTheFileAndFormFields() throws Exception {
        // The store keeps the posted parts: files by file name, fields by field name.
        UploadServerStandIn store = new UploadServerStandIn();
        // Set before uploadImage so the upload goes to the local store.
        UpyunUploader.serverAddress = store.getAddress();
        File photo = EditScreen.writePhoto(4, 4, Color.RED, Color.BLUE);
        final String[] answer = new String[1];
        try {
            UpyunUploader.uploadImage(photo.getPath(), "/edit", into(answer));
            waitFor(() -> answer[0] != null);
        } finally {
            store.stop();
        }

        // The stored part must match the photo byte for byte, and the "file" field carries the
        // photo's file name.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), store.files.get("photo.png"));
        assertEquals("photo.png", store.fields.get("file"));
        assertTrue(store.fields.keySet().containsAll(Arrays.asList("policy", "signature", "appversion", "pkgname")));
        // The answer's url holds the "/edit" directory passed to uploadImage and ends with the
        // .png extension.
        assertTrue(answer[0], answer[0].contains("\"url\":\"/livephoto/2/edit/"));
        assertTrue(answer[0], answer[0].endsWith(".png\"}"));
    }
}
