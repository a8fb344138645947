/*
 * Routes taps on promotional items to one of four actions: an in-app web page, the system browser,
 * an APK download, or the purchase screen. handleAdClick dispatches on the string link type of an
 * ApiAdInfo and records statistics first. handleBannerClick and handleGalleryClick dispatch on an
 * integer jump type whose numbering differs from the ad link types. All three share the private
 * helpers, which need a live Activity to start intents and show a toast.
 */
package com.belribex.anycam;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.cameras.livephoto.R;
import com.belribex.anycam.binding.PaymentActivity;
import com.belribex.anycam.entity.ApiAdInfo;
import com.belribex.anycam.entity.BannerBean;
import com.belribex.anycam.entity.GalleryBean;

public final class AdClickHandler {

    /**
     * The click event (code 2) is recorded before the dispatch, so every tap is counted, including
     * link types that match no branch and then do nothing. Type "3" also records event code 3 and
     * a click report before the download starts.
     */
    public static void handleAdClick(Activity activity, ApiAdInfo adInfo, int slot) {
        String linkType = adInfo.getLinkType();
        String linkId = adInfo.getLinkId();

        // 统计点击广告
        AdStatistics.trackAdEvent(slot, 2, adInfo.getId(), adInfo.getIsStatAd());

        // For types "1" and "2", linkId carries the URL itself rather than an identifier.
        if ("1".equals(linkType)) { // 链接到网页
            openWebPage(activity, linkId);
        } else if ("2".equals(linkType)) { // 外部打开链接
            openInBrowser(activity, linkId);
        } else if ("3".equals(linkType)) {//直接下载APK
            //统计下载
            AdStatistics.trackAdEvent(slot, 3, adInfo.getId(), adInfo.getIsStatAd());
            //统计点击新广告
            AdStatistics.reportClick(slot, adInfo.getId());
            adInfo.getIsStatAd().equals("1");
            verifyAndNotify(activity, linkId, adInfo.getName(), adInfo.getMd5());
        } else if ("4".equals(linkType)) {
            // 跳转到内购页面
            PaymentActivity.launch(activity, "从AD");
        }
    }

    public static void handleBannerClick(Activity activity, BannerBean banner) {
        int jumpType = banner.getJumpType();
        String jumpContent = banner.getJumpContent();
        // Download is 1 here, while it is "3" for ad link types. Values other than 1 to 3 fall
        // through without any action.
        switch (jumpType) {
            case 1: // 下载APK
                verifyAndNotify(activity, jumpContent, banner.getName(), banner.getMd5());
                break;
            case 2: // 链接到网页
                openWebPage(activity, jumpContent);
                break;
            case 3: // 浏览器
                openInBrowser(activity, jumpContent);
                break;
        }
    }

    public static void handleGalleryClick(Activity activity, GalleryBean gallery) {
        int jumpType = gallery.getJumpType();
        String jumpContent = gallery.getJumpContent();
        switch (jumpType) {
            case 1: // 下载APK
                verifyAndNotify(activity, jumpContent, gallery.getName(), gallery.getMd5());
                break;
            case 2: // 链接到网页
                openWebPage(activity, jumpContent);
                break;
            case 3: // 浏览器
                openInBrowser(activity, jumpContent);
                break;
        }
    }

    /**
     * WebActivity reads the URL from the "url" extra. overridePendingTransition runs right after
     * startActivity so the custom enter and exit animations apply to this transition.
     */
    private static void openWebPage(Activity activity, String url) {
        Intent intent = new Intent(activity, WebActivity.class);
        intent.putExtra("url", url);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.a0, R.anim.a1);
    }

    /**
     * ACTION_VIEW with the parsed Uri lets the system pick whichever installed app handles the
     * link.
     */
    private static void openInBrowser(Activity activity, String linkId) {
        Uri uri = Uri.parse(linkId);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * The download goes through the application singleton. When that is null the click does
     * nothing, and when downloadApk returns false the user sees the R.string.db toast instead.
     */
    private static void verifyAndNotify(Activity activity, String url, String name, String md5) {
        if (BelribexApplication.instance != null) {
            if (!BelribexApplication.instance.downloadApk(url, name, md5)) {
                // 显示提示
                Toast.makeText(activity, activity.getResources().getString(R.string.db), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
