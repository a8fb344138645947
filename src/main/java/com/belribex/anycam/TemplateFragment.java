/*
 * Loads the bundled template list from assets into one list, which the fragment and its
 * PosterAdapter share, and turns tile clicks into selections or download requests. A download runs
 * in two chained steps on static helpers: the template file first, then its music when that is
 * missing. Each step ends in finishDownload, which clears the poster's downloading state, shows
 * any error and reports to the DownloadListener. The fragment's own listener receives the close,
 * selection and music-refresh events. The static helpers take the Activity and listener as
 * arguments and keep no fragment state.
 */
package com.belribex.anycam;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.belribex.anycam.entity.MusicInfo;
import com.belribex.anycam.entity.PosterBean;
import com.cameras.livephoto.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * The full template panel: every template of the shipped list (templates.json) in a two-column
 * staggered grid (PosterAdapter). A template not yet on the device is downloaded, with its music,
 * before it is handed on.
 */
public class TemplateFragment extends BaseFragment {

    /**
     * Set by the host. While it is null, closing and selecting do nothing.
     */
    public PosterListener listener;

    private RecyclerView posterRecycler;
    private PosterAdapter adapter;
    /**
     * This same list instance is handed to the adapter, so posters.indexOf gives the tile position
     * used in the notifyItemChanged calls.
     */
    private List<PosterBean> posters = new ArrayList<>();

    public interface PosterListener {
        void onClose();

        void onPosterSelected(PosterBean bean);

        /**
         * Music came with a downloaded template: the music list checks its tracks again.
         */
        void onRetry();
    }

    /**
     * Told on the main thread how a template download goes.
     */
    interface DownloadListener {
        void onProgress(PosterBean poster);

        /**
         * @param ready the template and its music are there with their MD5s; otherwise the user
         *              has been told and no file with a wrong MD5 is kept
         */
        void onFinished(PosterBean poster, boolean ready);
    }

    public TemplateFragment() {
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.template_panel, container, false);
        // Must run before initData, because initData puts the adapter on the RecyclerView that
        // handleClick looks up.
        handleClick(rootView);
        initData();
        return rootView;
    }

    @Override
    protected final void handleClick(View view) {
        view.findViewById(R.id.template_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (listener != null) {
                    listener.onClose();
                }
            }
        });
        posterRecycler = (RecyclerView) view.findViewById(R.id.template_grid);
        // Two columns of tiles, so tiles of different heights pack without gaps.
        posterRecycler.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
    }

    @Override
    protected final void initData() {
        // Cleared first so that a second initData call does not duplicate the templates.
        posters.clear();
        posters.addAll(readPosters(getActivity()));
        adapter = new PosterAdapter(getActivity(), posters);
        adapter.listener = new PosterAdapter.OnPosterActionListener() {
            @Override
            public final void onPosterClick(PosterBean poster) {
                select(poster);
            }

            @Override
            public final void onPosterDownload(PosterBean poster) {
                download(poster);
            }
        };
        posterRecycler.setAdapter(adapter);
    }

    /**
     * The tile follows the download; a template that arrives complete is selected.
     */
    private void download(PosterBean poster) {
        // Checked before the download starts, because once it is done the music is there. The flag
        // tells onFinished whether the music list must be asked to check its tracks again.
        final boolean withMusic = !PosterAdapter2.isMusicReady(getActivity(), poster);
        downloadPoster(getActivity(), poster, new DownloadListener() {
            @Override
            public final void onProgress(PosterBean poster) {
                // getActivity is null once the fragment is detached, and download callbacks can
                // still arrive after that.
                if (getActivity() != null) {
                    adapter.notifyItemChanged(posters.indexOf(poster));
                }
            }

            @Override
            public final void onFinished(PosterBean poster, boolean ready) {
                if (getActivity() == null) {
                    return;
                }
                adapter.notifyItemChanged(posters.indexOf(poster));
                if (ready && listener != null) {
                    if (withMusic) {
                        listener.onRetry();
                    }
                    select(poster);
                }
            }
        });
        // downloadPoster has already marked the poster as downloading at 0 before the network
        // starts, so this first refresh shows the tile in that state.
        adapter.notifyItemChanged(posters.indexOf(poster));
    }

    /**
     * A locked template opens the payment screen, by the strip's rule, and is not handed on.
     */
    private void select(PosterBean poster) {
        // A bundled copy takes precedence over the downloaded file's path.
        String path = poster.getAssetsPath() != null ? poster.getAssetsPath()
                : PosterAdapter2.resolveLocalPath(getActivity(), poster);
        // With no listener, && skips both the payment check and the selection.
        if (listener != null && !new PosterAdapter2(getActivity(), null)
                .openPaymentIfLocked(path, posters.indexOf(poster))) {
            listener.onPosterSelected(poster);
        }
    }

    /**
     * The templates of the shipped list, in its order; none when it cannot be read.
     */
    static List<PosterBean> readPosters(Context context) {
        // try-with-resources closes the asset stream on both success and failure.
        try (InputStream in = context.getAssets().open("templates.json")) {
            return new Gson().fromJson(new InputStreamReader(in, "UTF-8"),
                    new TypeToken<List<PosterBean>>() {}.getType());
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    /**
     * Downloads the template into CacheFileUtils.getCacheDir under the URL's file name, then, if
     * it comes with music that is not there yet, the music into its folder (FilterDirectory). The
     * poster's progress and downloading state follow the template file. A file whose MD5 is not
     * the listed one is dropped.
     */
    static void downloadPoster(final Activity activity, final PosterBean poster, final DownloadListener listener) {
        String path = PosterAdapter2.resolveLocalPath(activity, poster);
        // Without a local path the poster is never marked as downloading, and the listener is
        // never called.
        if (path == null) {
            return;
        }
        final File file = new File(path);
        poster.setDownloading(true);
        poster.setProgress(0);
        // The callback is given the target path, and the same File is used afterwards for the MD5
        // check and the delete.
        FileDownloader.download(poster.getUrl(), new HttpCallback.FileDownloadCallback(path) {
            @Override
            public final void onProgress(int percent) {
                // Only the template file reports progress. The music step has no onProgress, so
                // the bar stays where the template left it.
                poster.setProgress(percent);
                listener.onProgress(poster);
            }

            @Override
            public final void onSuccess(int code, Object response) {
                if (code < 200 || code >= 300) {
                    // The HTTP code is appended to the message, for example a 404 shows as the
                    // text followed by ": 404".
                    finishDownload(activity, poster, listener, activity.getString(R.string.ct) + ": " + code);
                } else if (!TextUtils.equals(CryptoUtils.calculateMd5(file), poster.getMd5())) {
                    // The file is deleted so that it is not taken for a valid local copy on the
                    // next check.
                    file.delete();
                    finishDownload(activity, poster, listener, activity.getString(R.string.bk));
                } else if (PosterAdapter2.isMusicReady(activity, poster)) {
                    finishDownload(activity, poster, listener, null);
                } else {
                    downloadMusic(activity, poster, listener);
                }
            }

            @Override
            public final void onFailure(IOException ex) {
                finishDownload(activity, poster, listener, failureText(activity, ex));
            }
        });
    }

    private static void downloadMusic(final Activity activity, final PosterBean poster, final DownloadListener listener) {
        // A MusicInfo is built from the poster's music fields so that MusicAdapter.getLocalPath
        // names the file exactly as the music list does.
        MusicInfo music = new MusicInfo();
        music.setUrl(poster.getMusicUrl());
        music.setMusicId(poster.getMusicId());
        music.setMd5(poster.getMusicMd5());
        final File file = new File(new MusicAdapter(activity, null).getLocalPath(music));
        FileDownloader.download(poster.getMusicUrl(), new HttpCallback.FileDownloadCallback(file.getPath()) {
            @Override
            public final void onSuccess(int code, Object response) {
                if (code < 200 || code >= 300) {
                    finishDownload(activity, poster, listener, activity.getString(R.string.ct) + ": " + code);
                } else if (PosterAdapter2.isMusicReady(activity, poster)) {
                    finishDownload(activity, poster, listener, null);
                } else {
                    file.delete();
                    finishDownload(activity, poster, listener, activity.getString(R.string.bk));
                }
            }

            @Override
            public final void onFailure(IOException ex) {
                finishDownload(activity, poster, listener, failureText(activity, ex));
            }
        });
    }

    private static String failureText(Context context, IOException ex) {
        // A timeout gets its own message; every other IOException shares the message used for an
        // MD5 mismatch.
        return context.getString(ex instanceof SocketTimeoutException ? R.string.bi : R.string.bk);
    }

    /**
     * @param error told to the user; null when the template is ready
     */
    private static void finishDownload(Activity activity, PosterBean poster, DownloadListener listener, String error) {
        // downloading is cleared on every outcome. progress is reset only on failure, so a
        // successful tile keeps its last percent.
        poster.setDownloading(false);
        if (error != null) {
            poster.setProgress(0);
            Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
        }
        // ready is true exactly when no error text was given.
        listener.onFinished(poster, error == null);
    }
}
