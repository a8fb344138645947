/*
 * Sends GET, POST and multipart upload requests through HttpClientHolder, and configures its
 * shared client once, on first use, with timeouts, logging and TLS settings. get, post and
 * uploadFiles add a common set of app and device fields to the caller's map before sending. get
 * and getPlain turn the map into a query string appended to the URL. appId and appSecret come from
 * string resources when the class loads, and addSignature hashes them with a timestamp into a
 * "sign" field. Results go to the supplied callback.
 */
package com.belribex.anycam;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.cameras.livephoto.R;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class HttpUtils {

  /**
   * These are read when the class loads. BelribexApplication.instance must already be set before
   * HttpUtils is first used.
   */
  public static String appId = readAppId();
  public static String appSecret = readAppSecret();

  /**
   * Set only after the client is built, so a failure during setup leaves it false and the next
   * request tries again.
   */
  private static boolean initialized;
  private static int screenWidth;
  private static int screenHeight;

  // ensure initialized
  private static void ensureInitialized() {
    if (initialized) {
      return;
    }

    HttpConfigBuilder builder = HttpConfig.defaults();
    // Connect timeout 10 s and read timeout 15 s, both given in milliseconds.
    OkHttpClientBuilder clientBuilder = new OkHttpClientBuilder()
        .connectTimeout(10 * 1000, TimeUnit.MILLISECONDS)
        .readTimeout(15 * 1000, TimeUnit.MILLISECONDS)
        .addInterceptor(new LoggingInterceptor("TAG", (byte) 0));

    // Check host names with the platform's default verifier
    clientBuilder.hostnameVerifier = new HostnameVerifier() {
      // Passes each hostname and session to the verifier HttpsURLConnection reports as its default
      // and returns that result.
      @Override public boolean verify(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier()
            .verify(hostname, session);
      }
    };

    // Init client instance
    HttpClientHolder.setClient(clientBuilder
        .sslSocketFactory(builder.socketFactory, builder.trustManager).build());

    initialized = true;
  }

  public static void get(String url, Map<String, String> params, StringCallback callback) {
    ensureInitialized();
    // Common fields are written into the caller's map and replace any keys with the same name; a
    // null map skips them and sends no query.
    if (params != null) {
      addCommonParams(params);
    }
    String paramStr = buildQuery(params);
    if (paramStr.length() != 0) {
      url = url + "?" + paramStr;
    }
    HttpClientHolder.getRequest().url(url).build().requestString(callback);
  }

  /**
   * Get Request
   */
  public static void getPlain(String url, Map<String, String> params, StringCallback callback) {
    // Unlike get, sends only the caller's own parameters.
    ensureInitialized();
    String paramStr = buildQuery(params);
    if (paramStr.length() != 0) {
      url = url + "?" + paramStr;
    }
    HttpClientHolder.getRequest().url(url).build().requestString(callback);
  }

  // post request
  public static void post(String url, Map<String, String> params, StringCallback callback) {
    ensureInitialized();
    if (params != null) {
      addCommonParams(params);
    }
    FormRequest request = HttpClientHolder.postRequest();
    request.url(url).params(params)
        .build().requestString(callback);
  }

  public static void uploadFiles(String url,
      List<String> filePathList,
      Map<String, String> params,
      ResponseCallback callback) {
    ensureInitialized();

    // All files are checked first; if any path is missing, the method returns without sending and
    // without calling the callback.
    boolean allExist = true;
    for (int i = 0; i < filePathList.size(); i++) {
      if (!new File(filePathList.get(i)).exists()) {
        allExist = false;
      }
    }

    if (!allExist) {
      return;
    }

    FormRequest request = HttpClientHolder.postRequest();
    for (int i = 0; i < filePathList.size(); i++) {
      File file = new File(filePathList.get(i));
      // Each file is added under the same form field "file" and named by its file name.
      request.addFile("file", file.getName(), file);
    }
    // params is used here without the null check that get and post make.
    HttpUtils.addCommonParams(params);
    request.url(url).params(params).build().requestString(callback);
  }

  public static void getRaw(String url, DownloadCallback callback) {
    ensureInitialized();
    HttpClientHolder.getRequest().url(url).build().requestString(callback);
  }

  public static String currentTimeSeconds() {
    String timeStampSec = "" + System.currentTimeMillis();
    // Drops the last three digits of the millisecond clock, which truncates to whole seconds:
    // 12345678 ms gives "12345".
    timeStampSec = timeStampSec.substring(0, timeStampSec.length() - 3);
    return timeStampSec;
  }

  public static String hashString(String string) {
    if (string == null) {
      return "";
    }
    // Bytes come from the platform default charset; null gives an empty string instead of a hash.
    return CryptoUtils.hash(string.getBytes());
  }

  public static String getAppVersion(Context context) {
    PackageManager manager = context.getPackageManager();
    PackageInfo info = null;
    try {
      info = manager.getPackageInfo(context.getPackageName(), 0);
      return info.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      // A package that cannot be found gives an empty version string.
      return "";
    }
  }

  private static String readAppId() {
    return BelribexApplication.instance.getResources().getString(R.string.a_);
  }

  private static String readAppSecret() {
    return BelribexApplication.instance.getResources().getString(R.string.ab);
  }

  public static void addSignature(Map<String, String> params, String timeStampSec) {
    // The hashed text is appId, the caller's timestamp and appSecret joined with no separator; the
    // caller supplies the timestamp, for example from currentTimeSeconds.
    String signature = HttpUtils.hashString(appId + timeStampSec + appSecret);
    params.put("sign", signature);
  }

  public static void addCommonParams(Map<String, String> params) {
    Context context = BelribexApplication.instance;
    // screenWidth and screenHeight are static and overwritten on every call. The default display's
    // size is tried first, and if that throws, DisplayMetrics supplies the values.
    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    try {
      screenWidth = windowManager.getDefaultDisplay().getWidth();
      screenHeight = windowManager.getDefaultDisplay().getHeight();
    } catch (Exception e) {
      DisplayMetrics metrics = context.getResources().getDisplayMetrics();
      screenWidth = metrics.widthPixels;
      screenHeight = metrics.heightPixels;
    }

    params.put("appversion", HttpUtils.getAppVersion(context));
    params.put("osid", "2");
    // "screen" always comes from DisplayMetrics, while screen-width and screen-height come from
    // the display when it is available, so the two can differ.
    params.put("screen", getScreenSize(context));
    params.put("pkgname", context.getPackageName());
    params.put("device", DeviceUtils.getDeviceId(context, "com.belribex"));
    params.put("lang", LocaleUtils.getLocale(context).toString());
    params.put("appSign", SignatureUtils.getSignature(context, context.getPackageName()));
    params.put("screen-width", String.valueOf(screenWidth));
    params.put("screen-height", String.valueOf(screenHeight));
  }

  private static String buildQuery(Map<String, String> params) {
    if (params == null || params.size() == 0) {
      return "";
    }
    StringBuilder query = new StringBuilder();
    for (Map.Entry<String, String> param : params.entrySet()) {
      // Each pair ends in "&" and the last one is cut off, so {a=1, b=2} becomes "a=1&b=2". Pair
      // order follows the map's iteration order. Values are percent-encoded as UTF-8.
      query.append(param.getKey()).append("=").append(Uri.encode(param.getValue())).append("&");
    }
    if (query.length() > 0) {
      query.deleteCharAt(query.length() - 1);
    }
    return query.toString();
  }

  // 分辨率
  private static String getScreenSize(Context ctx) {
    DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
    // Gives text such as "1080x1920", width first.
    int w = dm.widthPixels;
    int h = dm.heightPixels;
    return w + "x" + h;
  }
}
