/*
 * Lays out filter packs in a staggered grid whose sizes come from the screen width. The
 * constructor measures the screen once and precomputes the collage dimensions. getItemType picks a
 * layout by pack size, and bindFilterItem sizes the views and loads previews with Glide. It also
 * styles the action button by whether FilterCache reports every filter of the pack present.
 */
package com.belribex.anycam;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cameras.livephoto.R;
import com.belribex.anycam.entity.FilterListResult;
import com.belribex.anycam.entity.FilterResult;
import com.belribex.anycam.widget.RoundFrameLayout;
import com.belribex.anycam.widget.RoundImageView;

import java.util.List;

/**
 * Adapter for filter packs in a StaggeredGridLayoutManager. A pack with more than two filters gets
 * the full-width collage layout b3; any other pack gets the half-width card b4.
 */
public final class FilterListAdapter extends BaseMultiTypeAdapter<FilterListResult> {
  private Context context;
  private int screenWidth;
  /**
   * itemHeight, itemWidth and smallItemWidth are fractions of usedWidth on a 333-unit scale, fixed
   * at construction.
   */
  private int itemHeight;
  private int itemWidth;
  private int smallItemWidth;
  public OnFilterListClickListener listener;
  private boolean vipEnabled = false;

  @Override public void bindItem(int position, View holder, int viewType, FilterListResult item) {
    bindFilterItem(holder, viewType, item);
  }

  public FilterListAdapter(Context context) {
    super(context);
    this.context = context;

    readScreenWidth();
    // Example: a 1080px screen at density 3 loses 78px, so usedWidth is 1002. That gives
    // itemHeight 661, itemWidth 406 and smallItemWidth 150. Multiplying before dividing keeps
    // integer truncation to the last step.
    int usedWidth = this.screenWidth - DensityUtils.dpToPx(context, 26.0F);
    vipEnabled = LicenseChecker.check(context, "YOUR_APP_ID", "YOUR_APP_SECRET");
    itemHeight = (usedWidth * 220) / 333;
    itemWidth = (usedWidth * 135) / 333;
    smallItemWidth = (usedWidth * 50) / 333;
  }

  public final void refreshVipState() {
    boolean current =
        LicenseChecker.check(context, "YOUR_APP_ID", "YOUR_APP_SECRET");
    if (vipEnabled != current) {
      vipEnabled = current;
      notifyDataSetChanged();
    }
  }

  /**
   * Falls back to the display metrics width if the WindowManager query throws.
   */
  private void readScreenWidth() {
    WindowManager wm =
        (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    try {
      this.screenWidth = wm.getDefaultDisplay()
          .getWidth();
    } catch (Exception e) {
      this.screenWidth = context.getResources()
          .getDisplayMetrics().widthPixels;
    }
  }

  @Override public ItemType[] createItemTypes() {
    return new ItemType[] {
        new ItemType(0, R.layout.b3),
        new ItemType(1, R.layout.b4)
    };
  }

  /**
   * More than two filters select type 0 (collage, which shows filters 0 to 2). Fewer select type 1.
   */
  @Override public int getItemType(int position) {
    int itemViewType;
    if (getItem(position)
        .getFilter()
        .size() > 2) {
      itemViewType = 0;
    } else {
      itemViewType = 1;
    }
    return itemViewType;
  }

  private void bindFilterItem(View holder, int viewType, final FilterListResult result) {
    StaggeredGridLayoutManager.LayoutParams lp =
        (StaggeredGridLayoutManager.LayoutParams) holder.getLayoutParams();

    RoundImageView imageView1;
    RoundImageView imageView2;
    RoundImageView imageView3;
    RoundImageView imageView4;
    TextView title;
    TextView subTitle;
    final boolean allExist;
    switch (viewType) {
      case 0:
        // The collage spans every column of the grid.
        lp.setFullSpan(true);
        holder.setLayoutParams(lp);
        final RoundFrameLayout layout1 = ViewFinder.find(holder, R.id.ak);
        ViewGroup.LayoutParams params3 = layout1.getLayoutParams();
        params3.height = this.itemHeight;
        layout1.setLayoutParams(params3);
        List<FilterResult> filters = result.getFilter();
        imageView1 = ViewFinder.find(holder, R.id.dc);
        imageView2 = ViewFinder.find(holder, R.id.dd);
        imageView3 = ViewFinder.find(holder, R.id.de);
        imageView4 = ViewFinder.find(holder, R.id.df);
        ViewGroup.LayoutParams params2 = imageView1.getLayoutParams();
        params2.width = this.itemWidth;
        // Keeps the large image at a 135:180 width to height ratio, so a width of 406 gives a
        // height of 541.
        params2.height = (this.itemWidth * 180) / 135;
        imageView1.setLayoutParams(params2);
        ViewGroup.LayoutParams params = imageView2.getLayoutParams();
        params.width = this.smallItemWidth;
        imageView2.setLayoutParams(params);
        ViewGroup.LayoutParams params1 = imageView3.getLayoutParams();
        params1.width = this.smallItemWidth;
        imageView3.setLayoutParams(params1);
        ViewGroup.LayoutParams params4 = imageView4.getLayoutParams();
        params4.width = this.smallItemWidth;
        imageView4.setLayoutParams(params4);
        // Filter 0 fills both the large image and the first small slot, then filters 1 and 2
        // follow. getItemType's more-than-two rule guarantees these indices exist.
        Glide.with(context)
            .load(filters.get(0).getImage())
            .centerCrop()
            .crossFade()
            .into(imageView1);
        Glide.with(context)
            .load(filters.get(0).getImage())
            .centerCrop()
            .crossFade()
            .into(imageView2);
        Glide.with(context)
            .load(filters.get(1).getImage())
            .centerCrop()
            .crossFade()
            .into(imageView3);
        Glide.with(context)
            .load(filters.get(2).getImage())
            .centerCrop()
            .crossFade()
            .into(imageView4);
        title = ViewFinder.find(holder, R.id.ki);
        title.setText(result.getName());
        subTitle = ViewFinder.find(holder, R.id.k5);
        subTitle.setText(result.getDesc());
        final TextView btnName = ViewFinder.find(holder, R.id.k2);
        // The default text and gradient are applied on every bind, so a recycled view never keeps
        // the grey state from an earlier pack.
        btnName.setText(R.string.au);
        ShapeBuilder.builder()
            .gradient(GradientDrawable.Orientation.LEFT_RIGHT, "#FF8C88", "#FF6EA8")
            .cornerRadius(context, 4.0F)
            .apply(btnName);
        allExist = FilterCache.allFiltersExist(context, result.getFilter());
        if (allExist) {
          btnName.setText(R.string.av);
          ShapeBuilder.builder()
              .fillColor("#E0E0E3")
              .cornerRadius(context, 4.0F)
              .apply(btnName);
        }

        // This layout forwards the click even when every filter exists. The card layout below
        // forwards only when some are missing.
        btnName.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            if (listener != null) {
              listener.onItemClick(result);
            }
          }
        });
        break;
      case 1:
        // Cards take half the screen width. Their frame keeps a 160:270 ratio after 12dp is
        // removed, so w 540 at density 3 gives a height of 850.
        lp.setFullSpan(false);
        int w = this.screenWidth / 2;
        lp.width = w;
        holder.setLayoutParams(lp);
        RoundFrameLayout layout = ViewFinder.find(holder, R.id.ak);
        ViewGroup.LayoutParams frameParams = layout.getLayoutParams();
        frameParams.height = ((w - DensityUtils.dpToPx(context, 12.0F)) * 270) / 160;
        layout.setLayoutParams(frameParams);
        imageView1 = ViewFinder.find(holder, R.id.dc);
        // A pack without filters has no picture to load.
        Glide.with(context)
            .load(result.getFilter().isEmpty() ? null : result.getFilter()
                .get(0)
                .getImage())
            .centerCrop()
            .crossFade()
            .into(imageView1);
        title = ViewFinder.find(holder, R.id.ki);
        title.setText(result.getName());
        final TextView btnName1 = ViewFinder.find(holder, R.id.k2);
        btnName1.setText(R.string.au);
        allExist = FilterCache.allFiltersExist(context, result.getFilter());
        ShapeBuilder.builder()
            .gradient(GradientDrawable.Orientation.LEFT_RIGHT, "#FF8C88", "#FF6EA8")
            .cornerRadius(context, 4.0F)
            .apply(btnName1);
        if (allExist) {
          btnName1.setText(R.string.av);
          ShapeBuilder.builder()
              .fillColor("#E0E0E3")
              .cornerRadius(context, 4.0F)
              .apply(btnName1);
        }

        btnName1.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            // allExist is captured at bind time, so a pack already fully present ignores taps.
            if (listener != null && !allExist) {
              listener.onItemClick(result);
            }
          }
        });
        break;
      default:
        break;
    }
  }

  /**
   * Receives the pack whose button was tapped.
   */
  public interface OnFilterListClickListener {
    void onItemClick(FilterListResult item);
  }
}
