/*
 * Builds the template strip from TemplateFragment.readPosters and preselects the template whose
 * URL was passed to newInstance. On a tap, a template already on the device is reported at once;
 * others go through TemplateFragment.downloadPoster first and are reported only if the download
 * completes. The chosen path is stored in templatePath and handed to OnPosterChooseListener.
 * clearSelection undoes the strip's choice when a template is chosen in the full panel instead.
 */
package com.belribex.anycam;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belribex.anycam.entity.PosterBean;
import com.cameras.livephoto.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The edit screen's template strip: one row of the templates of the shipped list (PosterAdapter2)
 * after a "More" entry that opens the full panel. A chosen template is reported by its local path,
 * after a download when it is not on the device yet.
 */
public class PosterListFragment extends BaseFragment {

    /**
     * Optional; without it neither a chosen template nor the "More" tap reaches the host.
     */
    public OnPosterChooseListener onPosterListener;

    /**
     * Local path of the template last chosen in this strip; "" after a choice in the panel.
     */
    public String templatePath;

    /**
     * Null until onCreateView has run.
     */
    public PosterAdapter2 adapter;

    private RecyclerView posterRecycler;
    /**
     * Same order as the adapter's rows, so a row position is its index in this list.
     */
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
        // Stored under "url", which initData reads when the strip is built.
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.template_strip, container, false);
        // handleClick runs first because initData hands the adapter to the recycler that
        // handleClick finds.
        handleClick(rootView);
        initData();
        return rootView;
    }

    @Override
    protected final void handleClick(View view) {
        view.findViewById(R.id.template_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (onPosterListener != null) {
                    onPosterListener.onDismiss();
                }
            }
        });
        posterRecycler = (RecyclerView) view.findViewById(R.id.template_list);
        posterRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
    }

    @Override
    protected final void initData() {
        // Cleared first so that rebuilding the view does not duplicate the list.
        posters.clear();
        posters.addAll(TemplateFragment.readPosters(getActivity()));
        // Null when the fragment has no arguments; then nothing is preselected.
        String url = getArguments() == null ? null : getArguments().getString("url");
        int selected = -1;
        for (int i = 0; i < posters.size(); i++) {
            // Records the asset path of a bundled template before the first bind, which reads it
            // (its thumbnail and lock state come from the asset).
            PosterAdapter2.isPosterReady(getActivity(), posters.get(i));
            // A null or empty url matches nothing; with duplicate URLs the last match wins.
            if (!TextUtils.isEmpty(url) && url.equals(posters.get(i).getUrl())) {
                selected = i;
            }
        }
        adapter = new PosterAdapter2(getActivity(), posters);
        // -1 leaves every row unselected.
        adapter.setSelectedPosition(selected);
        adapter.listener = new PosterAdapter2.OnPosterSelectedListener() {
            @Override
            public final void onPosterSelected(PosterBean poster, boolean isDownloaded) {
                // A template not yet on the device is downloaded first, and report follows only if
                // the download succeeds.
                if (!isDownloaded) {
                    download(poster);
                    return;
                }
                report(poster);
            }
        };
        posterRecycler.setAdapter(adapter);
    }

    private void report(PosterBean poster) {
        // A bundled template's asset path is preferred; only when there is none is the downloaded
        // location resolved.
        String path = poster.getAssetsPath();
        if (path == null) {
            path = PosterAdapter2.resolveLocalPath(getActivity(), poster);
        }
        // Set before the listener is called, so the listener already sees the new value.
        templatePath = path;
        if (onPosterListener != null) {
            onPosterListener.onPosterChosen(path);
        }
    }

    /**
     * Fetches the template (and its music) behind the loading dialog; a complete one is selected
     * and reported.
     */
    private void download(PosterBean poster) {
        showLoading();
        TemplateFragment.downloadPoster(getActivity(), poster, new TemplateFragment.DownloadListener() {
            @Override
            public final void onProgress(PosterBean poster) {
            }

            @Override
            public final void onFinished(PosterBean poster, boolean ready) {
                // A detached fragment ignores the result.
                if (getActivity() == null) {
                    return;
                }
                hideLoading();
                int position = posters.indexOf(poster);
                // Drops the cached state and rebinds the row so that it shows the new download
                // state.
                adapter.removeCachedState(position);
                adapter.notifyItemChanged(position);
                // An incomplete download leaves the selection unchanged and reports nothing.
                if (ready) {
                    adapter.setSelectedPosition(position);
                    report(poster);
                }
            }
        });
    }

    /**
     * Drops the strip's selection (a template was chosen in the full panel instead) and checks
     * the templates' download states again.
     */
    public void clearSelection() {
        if (adapter != null) {
            // Emptying the cache makes every row check its files again during the full rebind
            // below.
            adapter.downloadedCache.clear();
            adapter.setSelectedPosition(-1);
            adapter.notifyDataSetChanged();
        }
    }
}
