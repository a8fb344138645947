package com.belribex.anycam;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * 广告请求类, 向服务器发送请求获取广告数据
 */
public final class AdRequester {
    /**
     * Scheme and host of the ad server the five requests go to. A run on this machine may point
     * it at a stand-in (stubs/AdServerStandIn).
     */
    public static String serverAddress = "https://api.adserver.example";

    private Context context;
    private ResponseCallback listener;

    public AdRequester(Context context) {
        this.context = context;
    }

    /**
     * Each request replaces listener before posting, so the callback handed to HttpUtils is the
     * one given to this call.
     */
    public final void requestBanner(ResponseCallback listener) {
        this.listener = listener;
        fetchBanner();
    }

    public final void requestInterstitial(ResponseCallback listener) {
        this.listener = listener;
        fetchInterstitial();
    }

    public final void requestQuitAppAd(ResponseCallback listener) {
        this.listener = listener;
        fetchQuitAppAd();
    }

    public final void requestQuitPicEditAd(ResponseCallback listener) {
        this.listener = listener;
        fetchQuitPicEditAd();
    }

    public final void requestLaunch(ResponseCallback listener) {
        this.listener = listener;
        fetchLaunch();
    }

    // Interstitial Ad
    private void fetchInterstitial() {
        String url = serverAddress + "/app/getInterstitial.php";
        // params for every request
        Map<String, String> params = buildParams();
        // send http request
        HttpUtils.post(url, params, listener);
    }

    // Banner Ad
    private void fetchBanner() {
        String url = serverAddress + "/app/getBanner.php";
        // params for every request
        Map<String, String> params = buildParams();
        // send http request
        HttpUtils.post(url, params, listener);
    }

    // QuitApp Ad
    private void fetchQuitAppAd() {
        String url = serverAddress + "/app/getQuitAppAd.php";
        // params for every request
        Map<String, String> params = buildParams();
        // send http request
        HttpUtils.post(url, params, listener);
    }

    // QuitPicEdit Ad
    private void fetchQuitPicEditAd() {
        String url = serverAddress + "/app/getQuitPicEditAd.php";
        // params for every request
        Map<String, String> params = buildParams();
        // send http request
        HttpUtils.post(url, params, listener);
    }

    // Launch Ad
    private void fetchLaunch() {
        String url = serverAddress + "/app/getLaunch.php";
        // params for every request
        Map<String, String> params = buildParams();
        // send http request
        HttpUtils.post(url, params, listener);
    }

    /**
     * 生成请求使用的参数
     *
     * @return map of params
     */
    private static Map<String, String> buildParams() {
        // Every request carries a timestamp in seconds, appId, and a sign over appId + ts +
        // appSecret. addSignature then receives the same ts, and the common parameters are added
        // last.
        String ts = currentTimestamp();
        String sign = SignUtil.sign(HttpUtils.appId + ts + HttpUtils.appSecret);
        Map<String, String> params = new HashMap<>();
        params.put("ts", ts);
        params.put("appId", HttpUtils.appId);
        params.put("sign", sign);
        HttpUtils.addSignature(params, ts);
        HttpUtils.addCommonParams(params);
        return params;
    }

    /**
     * @return 读取当前时间, 秒数, 10位
     */
    public static String currentTimestamp() {
        // Drops the last three digits of the milliseconds to give whole seconds, e.g. 12345678 ms
        // becomes "12345".
        String ts = "" + System.currentTimeMillis();
        return ts.substring(0, ts.length() - 3);
    }
}
