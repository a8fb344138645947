/*
 * The Application subclass publishes itself in a static field and then starts the preference and
 * SDK setup in a fixed order. Static helpers here read that field and fall back to defaults when
 * it is still null. downloadApk puts an APK into the app's own apk folder through DownloadDatabase
 * and skips the download when an existing copy already has the expected MD5.
 */
package com.belribex.anycam;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;

/**
 * The application: keeps the instance that static helpers read, and starts crash reporting,
 * analytics, sharing and the stored preferences.
 */
public class BelribexApplication extends Application {

    /** Manifest meta-data that names the distribution channel. */
    private static final String CHANNEL_META_DATA = "UMENG_CHANNEL";

    /** Channel reported when the manifest names none. */
    private static final String DEFAULT_CHANNEL = "default";

    /**
     * Set first in onCreate: AppPaths and HttpUtils read it in their static initialisers.
     */
    public static BelribexApplication instance;

    /**
     * When true, the update dialog's update button only closes the dialog. Nothing in the app sets
     * it: AppUpdater starts no second download of one already running (DownloadDatabase.enqueue).
     */
    public boolean ready;

    @Override
    public void onCreate() {
        // This is assigned even before super.onCreate, so anything triggered during the rest of
        // start-up finds the instance.
        instance = this;
        super.onCreate();
        // Stored preferences load before the SDKs are initialised.
        UserPrefs2.loadPrefs(this);
        // No crash server is configured: reports stay with the crash SDK.
        CrashReporter.init(this, null, HttpUtils.getAppVersion(this));
        AnalyticsInit.initAnalytics(this);
        ShareHelper.initShareSdk(this);
    }

    /**
     * The distribution channel named by the manifest meta-data, else "default".
     */
    public static String getChannel() {
        if (instance == null) {
            return DEFAULT_CHANNEL;
        }
        try {
            ApplicationInfo info = instance.getPackageManager()
                    .getApplicationInfo(instance.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // Both a missing key and an empty value fall back to the default channel.
            if (metaData != null && !TextUtils.isEmpty(metaData.getString(CHANNEL_META_DATA))) {
                return metaData.getString(CHANNEL_META_DATA);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // own package: cannot happen
        }
        return DEFAULT_CHANNEL;
    }

    /**
     * True when a network connection is there.
     */
    public static boolean isAuthorized() {
        // This returns false before the application has been created.
        if (instance == null) {
            return false;
        }
        ConnectivityManager manager =
                (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network.
        return info != null && info.isConnected();
    }

    /**
     * Downloads an APK with the system download manager into the app's "apk" folder. A file there
     * whose MD5 already matches is not fetched again.
     *
     * @return false when the download cannot start
     */
    public boolean downloadApk(String url, String name, String md5) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        File dir = new File(AppDirectories.getRootDir(this), "apk");
        // The file name is derived from the URL's MD5, so the same URL always maps to the same
        // file.
        String fileName = CryptoUtils.md5String(url) + ".apk";
        File apk = new File(dir, fileName);
        if (apk.exists()) {
            // The check ignores case; an empty expected MD5 never matches, so any existing file is
            // deleted and fetched again.
            if (!TextUtils.isEmpty(md5) && md5.equalsIgnoreCase(CryptoUtils.calculateMd5(apk))) {
                return true;
            }
            // An older or broken copy is replaced.
            apk.delete();
        }
        try {
            FileUtils.prepareDirectory(dir.getAbsolutePath());
            long id = new DownloadDatabase(this).enqueue(url, dir.getAbsolutePath(), name, fileName);
            // A negative id from enqueue counts as failure.
            return id >= 0;
        } catch (Exception e) {
            // no download manager, bad url or unwritable folder
            return false;
        }
    }
}
