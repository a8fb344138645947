/*
 * Binds a row of fixed-width tag labels and highlights one selected position with a rounded
 * background and an accent text color. setSelectedPosition rebinds only the old and the new rows
 * instead of the whole list.
 */
package com.belribex.anycam;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cameras.livephoto.R;
import com.belribex.anycam.entity.FilterTagBean;

public final class FilterTagAdapter extends BaseMultiTypeAdapter<FilterTagBean> {
  private Context context;
  private Drawable selectedBackground;
  private int selectedPosition = 0;
  /**
   * Width applied to every tag frame on each bind.
   */
  public int itemWidth;

  public FilterTagAdapter(Context context, int itemWidth) {
    super(context);
    this.context = context;
    this.selectedBackground = ShapeBuilder.builder()
        .cornerRadius(context, 24.0F * 2)
        .fillColor("#ff5d79")
        .build();
    this.itemWidth = itemWidth;
  }

  @Override public void bindItem(int position, View holder, int viewType, FilterTagBean item) {
    bindTag(position, holder, viewType, item);
  }

  /**
   * The old position is notified before the field changes, so it rebinds as unselected. Selecting
   * the current position does nothing.
   */
  public final void setSelectedPosition(int newPosition) {
    if (newPosition == selectedPosition) {
      return;
    }
    notifyItemChanged(selectedPosition);
    selectedPosition = newPosition;
    notifyItemChanged(newPosition);
  }

  @Override public ItemType[] createItemTypes() {
    return new ItemType[] {
        new ItemType(0, R.layout.b6)
    };
  }

  @Override public int getItemType(int position) {
    return 0;
  }

  private void bindTag(int position, View holder, int viewType, FilterTagBean item) {
    if (viewType == 0) {
      FrameLayout layout = ViewFinder.find(holder, R.id.cj);
      ViewGroup.LayoutParams vp = layout.getLayoutParams();
      vp.width = itemWidth;
      layout.setLayoutParams(vp);
      ImageView selectedView = ViewFinder.find(holder, R.id.dm);
      ShapeBuilder.setBackground(selectedView, selectedBackground);
      // Hidden by default on every bind, so a recycled view doesn't keep the highlight.
      selectedView.setVisibility(View.GONE);
      TextView textView = ViewFinder.find(holder, R.id.kb);
      // A null item at position 0 shows a built-in string as the first tag.
      if (position == 0 && item == null) {
        textView.setText(com.cameras.livephoto.R.string.ax);
      } else {
        textView.setText(item.getName());
      }
      if (selectedPosition == position) {
        selectedView.setVisibility(View.VISIBLE);
        textView.setTextColor(Color.parseColor("#ff5d79"));
      } else {
        textView.setTextColor(Color.parseColor("#252527"));
      }
    }
  }
}
