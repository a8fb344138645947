/*
 * Shows filter thumbnails rendered from a source bitmap by a FilterProcessor and cached per filter
 * in a SparseArray. Binding happens in an onBindViewHolder override, which leaves bindItem empty.
 * setSourceBitmap has to run before setData, which reads the processor's ready flag. A row's item
 * type depends on whether its filter path is local. Both types use layout b5 and differ in text
 * color and cache key.
 */
package com.belribex.anycam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cameras.livephoto.R;
import com.belribex.anycam.widget.RoundImageView;
import com.belribex.entity.FilterData;
import com.belribex.entity.FilterInfo;

import java.util.List;

public final class FilterThumbAdapter extends BaseMultiTypeAdapter<FilterInfo> {
  private Context context;
  private FilterProcessor imageProcessor;
  private SparseArray<Bitmap> bitmapCache;
  public OnThumbClickListener listener;

  public FilterThumbAdapter(Context context) {
    super(context);
    this.context = context;
    this.bitmapCache = new SparseArray<>();
  }

  /**
   * Empty because binding is done in bindThumb through onBindViewHolder.
   */
  @Override public void bindItem(int position, View view, int viewType, FilterInfo item) {
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position, final List payloads) {
    bindThumb((ItemViewHolder) holder, position, payloads);
  }

  /**
   * Data is ignored until the processor reports ready.
   */
  @Override public void setData(List<FilterInfo> items, boolean clear) {
    if (!this.imageProcessor.ready) {
      return;
    }
    super.setData(items, clear);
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
   * The previous processor is released before being replaced, so only one is active at a time.
   * Thumbnails rendered from the previous bitmap are dropped.
   */
  public final void setSourceBitmap(Bitmap bitmap) {
    if (this.imageProcessor != null) {
      this.imageProcessor.release();
    }
    this.bitmapCache.clear();
    this.imageProcessor =
        new FilterProcessor(this.context, bitmap, false, "filter|beauty");
    this.imageProcessor.start();
  }

  @Override public ItemType[] createItemTypes() {
    return new ItemType[] {
        new ItemType(0, R.layout.b5),
        new ItemType(1, R.layout.b5)
    };
  }

  @Override public int getItemType(int position) {
    String path = getItem(position).getFilterPath();
    int viewType;
    if (!path.startsWith("file://") && !path.startsWith("/")) {
      viewType = 0;
    } else {
      viewType = 1;
    }

    return viewType;
  }

  private void bindThumb(final ItemViewHolder holder, int position, final List<Object> payloads) {
    // Lets the base adapter do its own binding first.
    super.onBindViewHolder(holder, position, payloads);

    ImageView status = ViewFinder.find(holder.itemView, R.id.dh);
    status.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View v, MotionEvent event) {
        // Reports the press as soon as it goes down. Returning false leaves the touch to other
        // handlers.
        if (event.getAction() == MotionEvent.ACTION_DOWN && listener != null) {
          listener.onThumbClick(holder);
        }
        return false;
      }
    });
    RoundImageView thumb = ViewFinder.find(holder.itemView, R.id.dg);
    TextView textView = ViewFinder.find(holder.itemView, R.id.ki);
    // Reset on every bind because type 0 rows switch to a lighter color below.
    textView.setTextColor(Color.parseColor("#252527"));
    FilterInfo info = getItem(position);
    String path = info.getFilterPath();
    FilterData data = FilterCache.loadFilterData(this.context, path);
    // When FilterCache returns null, the row's text and thumbnail are left as they were.
    if (data != null) {
      textView.setText(data.getName());
      // For example, filter index 5 uses cache key 105 as type 0 and key 5 as type 1.
      int cacheKey = data.getIndex();
      if (holder.getItemViewType() == 0) {
        textView.setTextColor(Color.parseColor("#C9CDD2"));
        textView.setText(data.getName());
        // keeps the two item types in separate cache slots
        cacheKey += 100;
      }
      // On a cache miss the thumbnail is rendered synchronously during bind. Entries are removed
      // only by setSourceBitmap, so each key is rendered once per source bitmap.
      Bitmap bitmap = bitmapCache.get(cacheKey);
      if (bitmap == null) {
        bitmap = imageProcessor.process(data, null);
        bitmapCache.put(cacheKey, bitmap);
      }
      thumb.setImageBitmap(bitmap);
    }
  }

  public interface OnThumbClickListener {
    void onThumbClick(RecyclerView.ViewHolder holder);
  }
}
