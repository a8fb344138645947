/*
 * A filter store panel: onCreateView builds three lists in handleClick (tag tabs, a two-column
 * pack grid and the installed filter thumbnails) and only then runs initData, which fills them, so
 * that order must stay. initData reads the tag list from the asset store/packs.json and puts a
 * null tab in front, and selectTag turns the chosen tab into the pack list shown. The installed
 * thumbnails are reordered by a drag that the thumb click listener starts. The thumbnail adapter's
 * processing follows the fragment's resume, pause and destroy.
 */
package com.belribex.anycam;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belribex.anycam.entity.FilterListResult;
import com.belribex.anycam.entity.FilterTagBean;
import com.cameras.livephoto.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The filter store panel: filter packs by tag (from the shipped data file store/packs.json) and
 * the installed filters, which the handle of each one drags into a new order. A pack's button
 * shows whether all its files are in the filter folder; no address is known to fetch them from,
 * so the store gives the button no action.
 */
public class FilterStoreFragment extends BaseFragment {

    /**
     * Told when the installed filters changed.
     */
    public interface ChangeListener {
        void onChanged();
    }

    /**
     * Called after a drag of the installed filters ends; it may be null, and every call checks for
     * that.
     */
    public ChangeListener listener;

    /**
     * Tags as parsed, without the null "all" tab, so tab position p shows tags.get(p - 1).
     */
    private List<FilterTagBean> tags;
    private FilterTagAdapter tagAdapter;
    private FilterListAdapter packAdapter;
    private FilterThumbAdapter thumbAdapter;
    private ItemTouchHelper touchHelper;

    public FilterStoreFragment() {
    }

    /**
     * The photoPath argument is required: initData reads it back and decodes it as the thumbnails'
     * source picture.
     */
    public static FilterStoreFragment newInstance(String photoPath) {
        FilterStoreFragment fragment = new FilterStoreFragment();
        Bundle args = new Bundle();
        args.putString("photoPath", photoPath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.filter_store, container, false);
        handleClick(rootView);
        initData();
        return rootView;
    }

    @Override
    public final void onResume() {
        // The null checks let resume, pause and destroy run safely before the view, and so the
        // adapter, exists.
        super.onResume();
        if (thumbAdapter != null) {
            thumbAdapter.startProcessing();
        }
    }

    @Override
    public final void onPause() {
        // Processing is paused before super.onPause, while the fragment is still fully alive.
        if (thumbAdapter != null) {
            thumbAdapter.pauseProcessing();
        }
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        if (thumbAdapter != null) {
            thumbAdapter.releaseProcessing();
        }
        super.onDestroy();
    }

    @Override
    public final void handleClick(View view) {
        final RecyclerView tagList = view.findViewById(R.id.store_tags);
        tagList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        tagAdapter = new FilterTagAdapter(getActivity(), this.screenWidth / 4);
        tagList.setAdapter(tagAdapter);
        // The click listener is set on each attached child, and the position is read at click
        // time. A recycled view therefore always selects the item it shows now, and a child that
        // is leaving gives -1, which selectTag ignores.
        tagList.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(final View child) {
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectTag(tagList.getChildAdapterPosition(child));
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View child) {
            }
        });

        RecyclerView packList = view.findViewById(R.id.store_packs);
        // Packs are laid out in two columns that scroll vertically, with staggered heights.
        packList.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        packAdapter = new FilterListAdapter(getActivity());
        packList.setAdapter(packAdapter);

        RecyclerView thumbList = view.findViewById(R.id.store_installed);
        thumbList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        thumbAdapter = new FilterThumbAdapter(getActivity());
        thumbList.setAdapter(thumbAdapter);
        // The handle starts the drag; each step swaps the two filters, and the drop saves the
        // order and tells the listener.
        touchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0) {
            @Override
            public boolean isLongPressDragEnabled() {
                // Long press does not drag; only the thumb click listener below calls startDrag.
                return false;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from,
                    RecyclerView.ViewHolder to) {
                // Each step swaps two neighbours, so a filter dragged from 0 to 2 moves by
                // swapping 0 and 1, then 1 and 2. The data list and the adapter notice stay in the
                // same order.
                Collections.swap(thumbAdapter.data, from.getAdapterPosition(), to.getAdapterPosition());
                thumbAdapter.notifyItemMoved(from.getAdapterPosition(), to.getAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
                super.clearView(recyclerView, holder);
                // The list is passed in its current order, after every swap of the drag.
                FilterCache.getFilterList(recyclerView.getContext(), thumbAdapter.data);
                if (listener != null) {
                    listener.onChanged();
                }
            }
        });
        touchHelper.attachToRecyclerView(thumbList);
        thumbAdapter.listener = new FilterThumbAdapter.OnThumbClickListener() {
            @Override
            public void onThumbClick(RecyclerView.ViewHolder holder) {
                // Every thumb click starts a drag of that holder.
                touchHelper.startDrag(holder);
            }
        };
    }

    @Override
    public final void initData() {
        thumbAdapter.setSourceBitmap(decodePhoto(getArguments().getString("photoPath")));
        thumbAdapter.setData(FilterCache.getAvailableFilters(getActivity()), true);
        // Try-with-resources closes the asset stream. On an IOException the tag list is empty, so
        // only the all-packs tab is shown.
        try (InputStream in = getActivity().getAssets().open("store/packs.json")) {
            // The TypeToken keeps the generic type List<FilterTagBean>, which Gson cannot get from
            // a plain class literal.
            tags = new Gson().fromJson(new InputStreamReader(in, "UTF-8"),
                    new TypeToken<List<FilterTagBean>>() {}.getType());
        } catch (IOException e) {
            tags = new ArrayList<>();
        }
        // The first tag (null) stands for all packs.
        List<FilterTagBean> tabs = new ArrayList<>();
        tabs.add(null);
        tabs.addAll(tags);
        tagAdapter.setData(tabs, true);
        // Tab 0 is selected first, so every pack is shown at the start.
        selectTag(0);
    }

    /**
     * Shows the packs of the tag at the position; position 0 shows every pack.
     */
    private void selectTag(int position) {
        // -1 comes from getChildAdapterPosition for a child that is being removed; the selection
        // is then left as it is.
        if (position < 0) {
            return;
        }
        tagAdapter.setSelectedPosition(position);
        List<FilterListResult> packs = new ArrayList<>();
        // Position 0 matches every tag. Position p matches only i = p - 1: for example, position 2
        // collects the packs of tags.get(1).
        for (int i = 0; i < tags.size(); i++) {
            if (position == 0 || position == i + 1) {
                packs.addAll(tags.get(i).getPacks());
            }
        }
        packAdapter.setData(packs, true);
    }

    /**
     * The photo shrunk toward the thumbnail size; a path that is not absolute names an asset.
     */
    private Bitmap decodePhoto(String path) {
        if (!path.startsWith("file://") && !path.startsWith("/")) {
            try (InputStream in = getActivity().getAssets().open(path)) {
                return BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                return null;
            }
        }
        // Only the bounds are read first. The sample size is then chosen with BitmapUtils for a 64
        // dp target, so a large photo is shrunk when it is decoded.
        BitmapFactory.Options options = BitmapUtils.getBounds(path);
        options.inSampleSize = BitmapUtils.calculateInSampleSize(options,
                DensityUtils.dpToPx(getActivity(), 64.0F), false);
        // This flag must be cleared, or decodeFile would again return only bounds and no bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(BitmapLoader.stripFileScheme(path), options);
    }

    /**
     * Redraws the filter grid after the licence state changed.
     */
    public final void refreshFilterGrid() {
        // Before the view is created there is no pack adapter, and the call does nothing.
        if (packAdapter != null) {
            packAdapter.refreshVipState();
        }
    }
}
