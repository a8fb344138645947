/*
 * Binds a list of filters whose position 0 is the no-filter entry, and tracks which one is
 * selected. Thumbnails for other positions are rendered by a FilterProcessor built from the source
 * bitmap and loaded through Glide, so setSourceBitmap has to run before setData, which reads the
 * processor's ready flag. Every selection change goes through clickFilter. It rechecks the
 * license, sends taps on locked filters to PaymentActivity, tells the FilterFragment about the
 * choice, rebinds the list and then calls the listener.
 */
package com.belribex.anycam;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;
import com.cameras.livephoto.R;
import com.belribex.anycam.binding.PaymentActivity;
import com.belribex.entity.FilterInfo;

import java.util.List;

public final class FilterAdapter extends BaseMultiTypeAdapter<FilterInfo> {
  private Context context;
  /**
   * Receives filter selection, reset and seek bar show, hide and toggle calls from clickFilter.
   */
  private FilterFragment intensityController;
  private Drawable selectedBackground;
  /**
   * Shown as-is in the position 0 thumbnail.
   */
  private Bitmap bitmap;
  private boolean bitmapFlag;
  /**
   * Position drawn enlarged with the selection ring. Starts at 0, the no-filter entry.
   */
  private int selectedIndex = 0;
  /**
   * Cached license result. When it changes, the whole list is rebound so the lock overlays update.
   */
  private boolean vipEnabled = false;
  private SparseArray<Bitmap> bitmapCache;
  private FilterProcessor imageProcessor;
  public OnFilterSelectedListener listener;
  /**
   * Whether the current selection came from a tap. clickFilter uses it to stop a programmatic
   * reset from replacing a user's choice.
   */
  private boolean lastFromUser;

  @Override public void bindItem(int position, View view, int viewType, FilterInfo item) {
    bindFilter(position, view, viewType, item);
  }

  public FilterAdapter(FilterFragment intensityController, Context context) {
    super(context);
    this.intensityController = intensityController;
    this.context = context;
    // Oval with a translucent fill, placed behind the selected thumbnail.
    ShapeBuilder.Builder backgroundBuilder = ShapeBuilder.builder();
    backgroundBuilder.shape = GradientDrawable.OVAL;
    this.selectedBackground = backgroundBuilder
        .fillColor("#4c4048FD")
        .withContext(this.context)
        .build();
    // Checked once here. refreshVipState and clickFilter check again later.
    boolean current =
        LicenseChecker.check(context, "YOUR_APP_ID", "YOUR_APP_SECRET");
    this.vipEnabled = current;
    this.bitmapCache = new SparseArray<>();
  }

  /**
   * Rebinds only when the license state has actually changed, which avoids a needless full
   * refresh.
   */
  public final void refreshVipState() {
    boolean current =
        LicenseChecker.check(context, "YOUR_APP_ID", "YOUR_APP_SECRET");
    if (vipEnabled != current) {
      vipEnabled = current;
      notifyDataSetChanged();
    }
  }

  /**
   * Selects a filter from code. It passes fromUser false and selectByFilterId true, so the payment
   * gate is skipped. An empty id, "0", or an id with no matching row selects position 0. For
   * example, "12" matches the row whose getId() is 12L.
   */
  public final void selectByFilterId(String id) {
    if (TextUtils.isEmpty(id) || "0".equals(id)) {
      clickFilter(0, null, false, true);
    } else {
      List<FilterInfo> datas = data;
      for (int i = 0; i < datas.size(); i++) {
        FilterInfo filter = datas.get(i);
        // Rows with id 0 are skipped, so only a real filter can match a non-zero id.
        if (filter != null
            && filter.getId() != 0L
            && id.equals(String.valueOf(filter.getId()))) {
          clickFilter(i, filter, false, true);
          return;
        }
      }
      // No match falls back to the no-filter entry. clickFilter ignores this if the user picked
      // the current filter.
      clickFilter(0, null, false, true);
    }
  }

  public final void startProcessing() {
    if (this.imageProcessor != null) {
      this.imageProcessor.start();
    }
  }

  public final void pauseProcessing() {
    if (this.imageProcessor != null) {
      this.imageProcessor.pause();
    }
  }

  public final void releaseProcessing() {
    if (this.imageProcessor != null) {
      this.imageProcessor.release();
    }
  }

  /**
   * Incoming data is ignored until the processor reports ready.
   */
  @Override public void setData(List<FilterInfo> items, boolean clear) {
    if (!this.imageProcessor.ready) {
      return;
    }
    super.setData(items, clear);
  }

  /**
   * The previous processor is released before the new one is built, so only one renders at a time.
   */
  public final void setSourceBitmap(Bitmap bitmap, boolean create) {
    this.bitmap = bitmap;
    this.bitmapFlag = create;
    if (this.imageProcessor != null) {
      this.imageProcessor.release();
    }
    this.imageProcessor = new FilterProcessor(this.context, bitmap, false, "filter|beauty");
    this.imageProcessor.start();
  }

  @Override public ItemType[] createItemTypes() {
    return new ItemType[] {
        new ItemType(0, R.layout.a3)
    };
  }

  @Override public int getItemType(int position) {
    return 0;
  }

  private void bindFilter(final int position, View view, int viewType, final FilterInfo info) {
    if (viewType == 0) {
      if (position != 0) {
        String path = info.getFilterPath();
        if (!path.startsWith("file://")) {
          path.startsWith("/");
        }
      }
      // The lock overlay is hidden for free filters, or for any filter when the license is active.
      boolean unlocked = info.isFree() || vipEnabled;
      View unlock = ViewFinder.find(view, R.id.e8);
      unlock.setVisibility(unlocked ? View.INVISIBLE : View.VISIBLE);

      TextView titleText = ViewFinder.find(view, R.id.g1);
      // The no-filter entry gets a built-in string label instead of a name from the data.
      if (position == 0 && info.getId() == 0L) {
        titleText.setText(this.context.getResources()
            .getString(com.cameras.livephoto.R.string.ay));
      } else {
        titleText.setText(info.getName());
      }

      View thumbView = ViewFinder.find(view, R.id.fa);
      ImageView selectedView = ViewFinder.find(view, R.id.dl);
      ImageView swapView = ViewFinder.find(view, R.id.dk);

      // The selected row grows from 69dp to 77dp and shows the ring. The swap icon appears on it
      // unless it is position 0.
      if (selectedIndex == position) {
        ConstraintLayout.LayoutParams params =
            (ConstraintLayout.LayoutParams) thumbView.getLayoutParams();
        params.width = DensityUtils.dpToPx(context, 77.0F);
        params.height = DensityUtils.dpToPx(context, 77.0F);
        thumbView.setLayoutParams(params);

        selectedView.setVisibility(View.VISIBLE);
        if (position != 0) {
          swapView.setVisibility(View.VISIBLE);
        } else {
          swapView.setVisibility(View.INVISIBLE);
        }
        ShapeBuilder.setBackground(selectedView, selectedBackground);
        titleText.setTextColor(Color.parseColor("#FFFFFFFF"));
      } else {
        ConstraintLayout.LayoutParams params =
            (ConstraintLayout.LayoutParams) thumbView.getLayoutParams();
        params.width = DensityUtils.dpToPx(context, 69.0F);
        params.height = DensityUtils.dpToPx(context, 69.0F);
        thumbView.setLayoutParams(params);

        selectedView.setVisibility(View.INVISIBLE);
        swapView.setVisibility(View.INVISIBLE);
        titleText.setTextColor(Color.parseColor("#FF71788F"));
      }

      final ImageView thumb = ViewFinder.find(view, R.id.di);
      // Position 0 shows the raw source bitmap. Other rows are rendered by the shared processor.
      if (position == 0) {
        thumb.setImageBitmap(bitmap);
      } else {
        // Sets this filter's LUT and blend intensity on the shared processor before its load
        // starts.
        imageProcessor.setIntensity(info.getLutIntensity(), info.getBlendIntensity());
        String data = info.getFilterPath();
        Transformation<Bitmap> transformation = RequestOptionsFactory.create();

        // Loads through a factory wrapping the processor. The filter path is the cache signature,
        // so different filters never share a cached bitmap. Disk caching is off and memory caching
        // stays on.
        Glide.with(this.context)
            .using(new FilterDataLoaderFactory(this.context, this.imageProcessor, (byte) 0),
                Bitmap.class)
            .load(new FilterModel(data))
            .as(Bitmap.class)
            .transform(transformation)
            .decoder(new FilterBitmapDecoder(this.context))
            .signature(new StringSignature(data))
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(false)
            .dontAnimate()
            .into(thumb);
      }

      // A tap counts as a user action, so the payment gate applies.
      view.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          clickFilter(position, info, true, false);
        }
      });
    }
  }

  /**
   * Runs in a fixed order. First the license is refreshed and the payment gate checked. Then a
   * re-tap is handled, the fragment is notified, the seek bar is hidden and the state is stored.
   * Last, the list is rebound and the listener is called.
   */
  private void clickFilter(final int position, final FilterInfo info, boolean fromUser,
      boolean selectByFilterId) {
    new StringBuilder("clickFilter: ")
        .append(position)
        .append(", ")
        .append(fromUser)
        .append(", ")
        .append(selectedIndex);
    boolean current =
        LicenseChecker.check(context, "YOUR_APP_ID", "YOUR_APP_SECRET");
    if (vipEnabled != current) {
      vipEnabled = current;
      notifyDataSetChanged();
    }
    // A locked filter tapped by the user opens payment and leaves the selection unchanged. The
    // context must be an Activity for this cast.
    if (!selectByFilterId
        && info != null
        && !(info.isFree() || vipEnabled)) {
      PaymentActivity.launch((Activity) context, "从滤镜");
      return;
    }
    // Tapping the selected filter toggles its intensity seek bar instead of reselecting. Position
    // 0 has no seek bar.
    if (selectedIndex == position) {
      if (position != 0) {
        this.intensityController.toggleSeekBar();
      }
      return;
    }
    if (position == 0) {
      // A programmatic reset is dropped while the current selection came from a tap. For example,
      // selectByFilterId("") after the user tapped row 3 leaves row 3 selected.
      if (!fromUser && lastFromUser) {
        return;
      }
      this.intensityController.notifyFilterReset();
    } else {
      this.intensityController.notifyFilterSelected(info);
    }
    this.intensityController.hideSeekBar();
    selectedIndex = position;
    lastFromUser = fromUser;
    // A full rebind is needed because both the old and the new row change size.
    notifyDataSetChanged();
    if (this.listener != null) {
      this.listener.onFilterChanged(position, fromUser);
    }
  }

  /**
   * Called only after the selection actually changes, not on re-taps or blocked taps.
   */
  public interface OnFilterSelectedListener {
    void onFilterChanged(int index, boolean fromUser);
  }
}
