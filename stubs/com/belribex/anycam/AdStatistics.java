/*
 * Stand-in for the ad-statistics service the app reports ad events to. The service cannot be had,
 * so each event is only recorded in the local log; nothing goes over the network.
 */
package com.belribex.anycam;

import android.util.Log;

public final class AdStatistics {

    private static final String TAG = "AdStatistics";

    private AdStatistics() {
    }

    /**
     * @param slot     ad slot (3 save interstitial, 5 quit-edit dialog, or the caller's link id)
     * @param action   1 shown, 2 clicked, 3 download started
     * @param adId     the ad's id
     * @param isStatAd "1" when the ad counts for the new-ad statistics
     */
    public static void trackAdEvent(int slot, int action, String adId, String isStatAd) {
        Log.i(TAG, "event slot=" + slot + " action=" + action + " ad=" + adId + " stat=" + isStatAd);
    }

    /** Counts a click for the new-ad statistics. */
    public static void reportClick(int slot, String adId) {
        Log.i(TAG, "click slot=" + slot + " ad=" + adId);
    }

    /** A system download started from an ad has finished. */
    public static void track(long downloadId) {
        Log.i(TAG, "download complete id=" + downloadId);
    }
}
