package com.belribex.anycam;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belribex.anycam.entity.PosterBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The full template panel: every template in a two-column staggered grid (PosterAdapter).
 */
public class TemplateFragment extends BaseFragment {

    public PosterListener listener;

    private RecyclerView posterRecycler;
    private List<PosterBean> posters = new ArrayList<>();

    public interface PosterListener {
        void onClose();

        void onPosterSelected(PosterBean bean);

        void onRetry();
    }

    public TemplateFragment() {
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // TODO(area F): inflate the panel's layout with its close button (listener.onClose()) and retry (listener.onRetry())
        View rootView = new RecyclerView(getActivity());
        handleClick(rootView);
        initData();
        return rootView;
    }

    @Override
    protected final void handleClick(View view) {
        posterRecycler = (RecyclerView) view;
        posterRecycler.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
    }

    @Override
    protected final void initData() {
        // TODO(area F): fill posters from the template catalogue
        PosterAdapter adapter = new PosterAdapter(getActivity(), posters);
        adapter.listener = new PosterAdapter.OnPosterActionListener() {
            @Override
            public final void onPosterClick(PosterBean poster) {
                if (listener != null) {
                    listener.onPosterSelected(poster);
                }
            }

            @Override
            public final void onPosterDownload(PosterBean poster) {
                // TODO(area F): download into CacheFileUtils.getCacheDir with md5 check, showing progress
            }
        };
        posterRecycler.setAdapter(adapter);
    }
}
