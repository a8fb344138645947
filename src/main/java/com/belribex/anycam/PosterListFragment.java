package com.belribex.anycam;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belribex.anycam.entity.PosterBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The edit screen's template strip: one row of templates (PosterAdapter2); a chosen template is
 * reported by its local path.
 */
public class PosterListFragment extends BaseFragment {

    public OnPosterChooseListener onPosterListener;

    /**
     * Local path of the template last chosen in this strip; "" after a choice in the panel.
     */
    public String picPath;

    public PosterAdapter2 adapter;

    private RecyclerView posterRecycler;
    private List<PosterBean> posters = new ArrayList<>();

    public interface OnPosterChooseListener {
        void onPosterChosen(String path);

        /**
         * The strip hands over to the full template panel.
         */
        void onDismiss();
    }

    public PosterListFragment() {
    }

    /**
     * @param url URL of the template to start on; "" for none
     */
    public static PosterListFragment newInstance(String url) {
        PosterListFragment fragment = new PosterListFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // TODO(area F): inflate the strip's layout, with the entry that calls onPosterListener.onDismiss()
        View rootView = new RecyclerView(getActivity());
        handleClick(rootView);
        initData();
        return rootView;
    }

    @Override
    protected final void handleClick(View view) {
        posterRecycler = (RecyclerView) view;
        posterRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
    }

    @Override
    protected final void initData() {
        // TODO(area F): fill posters from the template list and select the one whose url is the "url" argument
        adapter = new PosterAdapter2(getActivity(), posters);
        adapter.listener = new PosterAdapter2.OnPosterSelectedListener() {
            @Override
            public final void onPosterSelected(PosterBean poster, boolean isDownloaded) {
                if (!isDownloaded) {
                    // TODO(area F): download the template (and its music), then report it as below
                    return;
                }
                String path = poster.getAssetsPath();
                if (path == null) {
                    path = PosterAdapter2.resolveLocalPath(getActivity(), poster);
                }
                picPath = path;
                if (onPosterListener != null) {
                    onPosterListener.onPosterChosen(path);
                }
            }
        };
        posterRecycler.setAdapter(adapter);
    }

    /**
     * Drops the strip's selection (a template was chosen in the full panel instead).
     */
    public void initScreenSize() {
        if (adapter != null) {
            adapter.setSelectedPosition(-1);
        }
    }
}
