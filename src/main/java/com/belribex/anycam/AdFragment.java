/*
 * Shows an interstitial ad inside this fragment when it is created with the type "save".
 * newInstance stores the type, onCreateView reads it back, handleClick binds the views and hides
 * both containers, and initData then calls loadAd. loadAd checks the license and requests an ad
 * only when the app is unlicensed. AdResponseHandler parses the reply and, for type "1", calls
 * showAd, which loads the image and routes clicks by the ad's link type. The inner handler reads
 * and writes this fragment's view fields and currentAd directly.
 */
package com.belribex.anycam;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.cameras.livephoto.R;
import com.belribex.anycam.binding.PaymentActivity;
import com.belribex.anycam.entity.ApiAdInfo;
import com.belribex.anycam.entity.ApiAdResult;

/**
 * 广告展示Fragment。
 * 支持横幅广告和插屏广告。
 */
public class AdFragment extends BaseFragment {

  private LinearLayout bannerContainer;
  private LinearLayout interstitialContainer;
  private ImageView adImage;
  private ImageView closeImage;
  private TextView titleText;
  private Button actionButton;
  private ImageView interstitialImage;
  private String adType;
  /**
   * Set after a type "1" response, once showAd has already received the same object.
   */
  private ApiAdInfo currentAd;
  /**
   * Result of the last license check; while it is true, loadAd returns before making any request.
   */
  private boolean licensed = false;

  /**
   * Only the "type" argument is stored; initData loads an ad only when it equals "save".
   */
  public static AdFragment newInstance(String type) {
    Bundle args = new Bundle();
    AdFragment fragment = new AdFragment();
    args.putString("type", type);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
    View view = inflater.inflate(R.layout.ba, container, false);
    Bundle args = getArguments();
    if (args != null) {
      adType = args.getString("type");
    }
    // handleClick must run before initData because it binds the containers that the response
    // handler later shows or hides. Both containers start GONE, so nothing appears until a
    // response arrives.
    handleClick(view);
    initData();
    return view;
  }

  @Override
  protected final void handleClick(View view) {
    bannerContainer = (LinearLayout) view.findViewById(R.id.cw);
    interstitialContainer = (LinearLayout) view.findViewById(R.id.a_);
    actionButton = (Button) view.findViewById(R.id.km);
    // Gives the action button rounded corners, with the radius taken from an integer resource, and
    // a left-to-right gradient between two color resources.
    ShapeBuilder.builder()
      .cornerRadius(getActivity(), getActivity().getResources().getInteger(R.integer.t))
      .gradient(
        GradientDrawable.Orientation.LEFT_RIGHT,
        getActivity().getResources().getColor(R.color.bt),
        getActivity().getResources().getColor(R.color.bs))
      .apply(actionButton);
    adImage = (ImageView) view.findViewById(R.id.ab);
    closeImage = (ImageView) view.findViewById(R.id.ac);
    titleText = (TextView) view.findViewById(R.id.ae);
    bannerContainer.setVisibility(View.GONE);
    interstitialImage = (ImageView) view.findViewById(R.id.a9);
    interstitialContainer.setVisibility(View.GONE);
  }

  @Override
  protected final void initData() {
    // Any other type, including null when no arguments were set, leaves both containers hidden and
    // sends no request.
    if (adType != null && adType.equals("save")) {
      loadAd();
    }
  }

  /**
   * 加载广告。先检查许可证状态，未授权则请求广告数据。
   */
  private void loadAd() {
    // The license is checked on every load, so a license granted since the last call stops the
    // request.
    refreshLicenseState();
    if (licensed) {
      return;
    }
    // The reply arrives in AdResponseHandler, which fills the views through this fragment's
    // fields.
    new AdRequester(getActivity()).requestInterstitial(new AdResponseHandler());
  }

  /**
   * 刷新许可证状态，有状态变化时更新 licensed 字段。
   */
  private void refreshLicenseState() {
    boolean isAuthorized = LicenseChecker.check(
      getActivity(), "YOUR_APP_ID", "YOUR_APP_SECRET");
    if (licensed != isAuthorized) {
      licensed = isAuthorized;
    }
  }

  /**
   * 展示插屏广告。将广告图片加载到界面并设置点击处理。
   */
  private void showAd(final ApiAdInfo ad) {
    if (ad == null) {
      return;
    }
    // The container is made visible here as well as in parseResponse, so showAd displays it on its
    // own.
    interstitialContainer.setVisibility(View.VISIBLE);
    Glide.with(getActivity())
      .load(ad.getImage())
      .transform(new BitmapTransformation[] { new RoundedCornersTransformation(getActivity()) })
      .into(interstitialImage);
    // Records a display event with second argument 1; the click listener reports 2, and an APK
    // link also reports 3.
    AdStatistics.trackAdEvent(3, 1, ad.getId(), ad.getIsStatAd());
    interstitialImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View v) {
        String linkType = ad.getLinkType();
        String linkId = ad.getLinkId();
        AdStatistics.trackAdEvent(3, 2, ad.getId(), ad.getIsStatAd());
        // Link types work as follows: "1" opens linkId in WebActivity, "2" passes it to an
        // ACTION_VIEW intent, "3" hands it to the application's APK download, and "4" opens
        // PaymentActivity. Any other value records only the click event.
        if ("1".equals(linkType)) {
          // 打开 WebView
          Intent intent = new Intent(getActivity(), WebActivity.class);
          intent.putExtra("url", linkId);
          getActivity().startActivity(intent);
          getActivity().overridePendingTransition(R.anim.a0, R.anim.a1);
          return;
        }
        if ("2".equals(linkType)) {
          // 打开浏览器
          Uri uri = Uri.parse(linkId);
          Intent intent = new Intent(Intent.ACTION_VIEW, uri);
          startActivity(intent);
          return;
        }
        if ("3".equals(linkType)) {
          // APK 下载
          AdStatistics.trackAdEvent(3, 3, ad.getId(), ad.getIsStatAd());
          AdStatistics.reportClick(3, ad.getId());
          ad.getIsStatAd().equals("1");
          // The error toast shows only when the application instance exists and downloadApk
          // returns false; a null instance skips both the download and the toast.
          if ((BelribexApplication.instance != null)
            && (!BelribexApplication.instance.downloadApk(linkId, ad.getName(), ad.getMd5()))) {
            Toast.makeText(getActivity(),
              getActivity().getResources().getString(R.string.db), Toast.LENGTH_SHORT).show();
            return;
          }
        } else if ("4".equals(linkType)) {
          // 跳转到支付页面
          PaymentActivity.launch(getActivity(), "\u4eceAD");
          return;
        }
      }
    });
  }

  /**
   * 广告请求响应处理器。解析服务器返回的广告数据，根据类型展示插屏广告或横幅广告。
   * 异常时静默忽略。
   */
  final class AdResponseHandler extends ResponseCallback {

    @Override
    public final void onStart() {
    }

    @Override
    public final void onResponse(Object response) {
      parseResponse((String) response);
    }

    @Override
    public final void onError() {
    }

    @Override
    public final void onComplete() {
    }

    /**
     * Any exception, such as a parse failure, null data or a null type, is caught and dropped,
     * leaving the views as they were.
     */
    private void parseResponse(String responseText) {
      try {
        ApiAdResult result = AdResponseParser.parseResponse(responseText);
        String type = result.getData().getType();
        // 类型1：插屏广告
        if (type.equals("1")) {
          bannerContainer.setVisibility(View.GONE);
          interstitialContainer.setVisibility(View.VISIBLE);
          showAd(result.getData().getInterstitial());
          currentAd = result.getData().getInterstitial();
          return;
        }
        // 类型2：隐藏插屏
        if (type.equals("2")) {
          interstitialContainer.setVisibility(View.GONE);
        }
      } catch (Exception e) {
        // 响应解析失败，静默忽略
      }
    }
  }
}
