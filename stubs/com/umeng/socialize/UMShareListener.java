/*
 * A small stand-in for the share SDK's result callback, told by ShareAction whether the system
 * share sheet could be opened with the file.
 */
package com.umeng.socialize;

import com.belribex.anycam.SharePlatform;

/**
 * Lacks the onStart and onCancel callbacks of Umeng's listener.
 */
public interface UMShareListener {

    /**
     * The share sheet was opened with the file; what the user picks there is not reported back.
     */
    void onResult(SharePlatform platform);

    void onError(SharePlatform platform, Throwable throwable);
}
