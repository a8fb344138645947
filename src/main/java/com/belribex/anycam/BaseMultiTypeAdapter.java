/*
 * A generic RecyclerView adapter that keeps its items in a list and maps each view type to a
 * layout resource. Subclasses declare the pairs in createItemTypes, choose a type per position in
 * getItemType, and fill each row in bindItem. The map is built lazily on the first
 * onCreateViewHolder, and both bind paths end in bindItem with the row's type and item. setData
 * replaces or appends items and then refreshes everything.
 */
package com.belribex.anycam;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a list of items with several view types. Each type names its layout
 * in {@link #createItemTypes()}; subclasses bind an item into the inflated item view.
 */
public abstract class BaseMultiTypeAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected List<T> data = new ArrayList<T>();

    /** Layout of each view type, filled on first use from createItemTypes. */
    private SparseIntArray layouts;

    /**
     * Item views are inflated with the RecyclerView's own context, so the context is not kept.
     */
    public BaseMultiTypeAdapter(Context context) {
    }

    /**
     * Every type that getItemType can return must appear here; an unknown type finds no layout in
     * the map, which returns 0.
     */
    public abstract ItemType[] createItemTypes();

    public abstract int getItemType(int position);

    public abstract void bindItem(int position, View itemView, int viewType, T item);

    /**
     * Replaces the items when clear is true, else appends them, and refreshes every row.
     */
    public void setData(List<T> items, boolean clear) {
        // With clear true and null items the list ends up empty.
        if (clear) {
            this.data.clear();
        }
        if (items != null) {
            this.data.addAll(items);
        }
        // The whole set is refreshed, so appending also rebinds the rows already shown.
        notifyDataSetChanged();
    }

    /**
     * Items may be null.
     */
    public T getItem(int position) {
        return this.data.get(position);
    }

    @Override
    public int getItemCount() {
        return this.data.size();
    }

    @Override
    public int getItemViewType(int position) {
        return getItemType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (this.layouts == null) {
            // createItemTypes is called only once per adapter; types added later are not picked
            // up.
            this.layouts = new SparseIntArray();
            for (ItemType itemType : createItemTypes()) {
                this.layouts.put(itemType.viewType, itemType.layoutRes);
            }
        }
        // Inflated against the parent, so the item gets the layout manager's LayoutParams.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(this.layouts.get(viewType), parent, false);
        return new ItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's own view type is passed, so bindItem sees the type the view was inflated
        // for.
        bindItem(position, holder.itemView, holder.getItemViewType(), getItem(position));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // Payloads are ignored, so a partial update rebinds the whole row.
        onBindViewHolder(holder, position);
    }
}
