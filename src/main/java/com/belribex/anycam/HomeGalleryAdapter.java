/*
 * Binds home feed entries, each wrapping a gallery item or an ad, into one layout and sends clicks
 * to the matching listener method. If an entry carries both, the gallery item wins. A null entry,
 * or one with neither, leaves the view unchanged.
 */
package com.belribex.anycam;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cameras.livephoto.R;
import com.belribex.anycam.entity.ApiAdInfo;
import com.belribex.anycam.entity.GalleryBean;
import com.belribex.anycam.entity.HomeGalleryBean;
import com.belribex.anycam.entity.PosterBean;

public final class HomeGalleryAdapter extends BaseMultiTypeAdapter<HomeGalleryBean> {
  private Context context;
  /**
   * Receives gallery taps and ad taps through separate methods.
   */
  public OnGalleryItemClickListener listener;

  public HomeGalleryAdapter(Context context) {
    super(context);
    this.context = context;
  }

  @Override public void bindItem(int position, View holder, int viewType, HomeGalleryBean item) {
    bindHomeItem(position, holder, item);
  }

  @Override public ItemType[] createItemTypes() {
    return new ItemType[] {
        new ItemType(0, R.layout.bn)
    };
  }

  @Override public int getItemType(int position) {
    return 0;
  }

  private void bindHomeItem(int position, View holder, HomeGalleryBean homeBean) {
    if (homeBean == null) {
      return;
    }
    GalleryBean gallery = homeBean.getGalleryBean();
    final ApiAdInfo ad = homeBean.getApiAdInfo();
    // The early return means the ad is bound only when no gallery item is set.
    if (gallery != null) {
      bindGallery(position, holder, gallery);
      return;
    }
    if (ad != null) {
      bindAd(position, holder, ad);
    }
  }

  private void bindGallery(int position, View holder, final GalleryBean gallery) {
    ImageView imageView = ViewFinder.find(holder, R.id.dz);
    TextView textView = ViewFinder.find(holder, R.id.jl);
    final View musicIcon = ViewFinder.find(holder, R.id.ed);
    String title = gallery.getName();
    // A null title leaves the text view's previous contents.
    if (title != null) {
      textView.setText(title);
    }
    PosterBean poster = gallery.getTemplate();
    if (poster != null) {
      String musicUrl = poster.getMusicUrl();
      String musicMd5 = poster.getMusicMd5();
      // The music icon shows only when the id, URL and MD5 are all non-empty. Otherwise it is
      // INVISIBLE, so it keeps its space in the layout.
      boolean musicEnabled =
          !TextUtils.isEmpty(poster.getMusicId())
              && !TextUtils.isEmpty(musicUrl)
              && !TextUtils.isEmpty(musicMd5);
      if (musicEnabled) {
        musicIcon.setVisibility(View.VISIBLE);
      } else {
        musicIcon.setVisibility(View.INVISIBLE);
      }
    } else {
      musicIcon.setVisibility(View.INVISIBLE);
    }
    Glide.with(this.context)
        .load(gallery.getImage())
        .fitCenter()
        .centerCrop()
        .into(imageView);
    // The whole row is the click target, not just the image.
    holder.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (listener != null) {
          listener.onGalleryClick(gallery);
        }
      }
    });
  }

  private void bindAd(int position, View holder, final ApiAdInfo ad) {
    ImageView imageView = ViewFinder.find(holder, R.id.dz);
    TextView textView = ViewFinder.find(holder, R.id.jl);
    final View musicIcon = ViewFinder.find(holder, R.id.ed);
    String title = ad.getName();
    if (title != null) {
      textView.setText(title);
    }
    Glide.with(this.context)
        .load(ad.getImage())
        .fitCenter()
        .centerCrop()
        .into(imageView);
    // Ads never show the music icon. It is reset here because the view may have come from a
    // gallery row.
    musicIcon.setVisibility(View.INVISIBLE);
    holder.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (listener != null) {
          listener.onAdClick(ad);
        }
      }
    });
  }

  /**
   * Implementers handle both kinds of entry. One row triggers at most one of these methods per
   * tap.
   */
  public interface OnGalleryItemClickListener {
    void onGalleryClick(GalleryBean item);

    void onAdClick(ApiAdInfo ad);
  }
}
