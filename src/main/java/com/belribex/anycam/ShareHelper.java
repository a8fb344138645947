/*
 * Sets up the social share library and sends share requests through it, and initShareSdk must run
 * before share. initShareSdk starts the library with the app key from resources and registers
 * credentials for three platforms, also read from resources. share builds a media item from the
 * given path, attaches a thumbnail made from the activity, and hands both to a share action whose
 * result goes to the listener.
 */
package com.belribex.anycam;

import android.app.Activity;
import android.content.Context;

import com.cameras.livephoto.R;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;

public final class ShareHelper {

    public static void initShareSdk(Context context) {
        UMShareAPI.init(context, context.getString(R.string.umeng_id));
        UMShareAPI.get(context);
        PlatformConfig.setWeixin(context.getString(R.string.du), context.getString(R.string.dv));
        PlatformConfig.setQQZone(context.getString(R.string.c1), context.getString(R.string.c2));
        PlatformConfig.setSinaWeibo(context.getString(R.string.dr), context.getString(R.string.ds), "http://sns.whalecloud.com");
    }

    public static void share(Activity activity, String path, String title, String description, String text, SharePlatform platform, UMShareListener umShareListener) {
        ShareThumb thumb = new ShareThumb(activity);
        ShareMedia media = new ShareMedia(path);
        if (title != null) {
            media.setTitle(title);
        }
        if (description != null) {
            media.setDescription(description);
        }
        media.setThumb(thumb);
        // Text is attached only when given, just as title and description above are set only when
        // non-null, so a null leaves that part unset.
        if (text == null) {
            new ShareAction(activity).setPlatform(platform).withMedia(media).setCallback(umShareListener).share();
        } else {
            new ShareAction(activity).setPlatform(platform).withMedia(media).withText(text).setCallback(umShareListener).share();
        }
    }
}
