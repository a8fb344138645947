/*
 * A plain RecyclerView holder that adds nothing to its item view.
 */
package com.belribex.anycam;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Plain holder: items are bound through the item view, looked up with {@link ViewFinder}.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder {

    public ItemViewHolder(View itemView) {
        super(itemView);
    }
}
