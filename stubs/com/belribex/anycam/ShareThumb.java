/*
 * A small stand-in for the share SDK's thumbnail image (the app's own picture, made from the
 * activity). The system share sheet draws its own preview, so it carries nothing.
 */
package com.belribex.anycam;

import android.app.Activity;

public final class ShareThumb {

    public ShareThumb(Activity activity) {
    }
}
