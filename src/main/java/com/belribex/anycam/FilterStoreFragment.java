package com.belribex.anycam;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The filter store panel: filter packs by tag and the installed filters, which can be reordered.
 */
public class FilterStoreFragment extends BaseFragment {

    /**
     * Told when the installed filters changed.
     */
    public interface ChangeListener {
        void onChanged();
    }

    public ChangeListener listener;

    public FilterStoreFragment() {
    }

    public static FilterStoreFragment newInstance(String photoPath) {
        FilterStoreFragment fragment = new FilterStoreFragment();
        Bundle args = new Bundle();
        args.putString("photoPath", photoPath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // TODO(area C): inflate the panel layout (packs, tag tabs, installed filters).
        View rootView = new FrameLayout(inflater.getContext());
        handleClick(rootView);
        initData();
        return rootView;
    }

    @Override
    public final void handleClick(View view) {
        // TODO(area C): bind the pack list, the tag tabs and the drag handle of installed filters.
    }

    @Override
    public final void initData() {
        // TODO(area C): load the packs from assets and the installed filters from FilterCache.
    }

    /**
     * Redraws the filter grid after the licence state changed.
     */
    public final void refreshFilterGrid() {
        // TODO(area C): refresh the lock state of the pack and filter lists.
    }
}
