/*
 * Builds a horizontal RecyclerView of tracks for the edit screen. A picked track that is not on
 * the device is downloaded first; the chosen track is then played once as a preview and its path
 * and name are reported to MusicSelectListener. Taps in MusicAdapter and calls to selectMusicById
 * both end in reportSelection, either directly or after downloadMusic succeeds and
 * MusicAdapter.isMusicAvailable accepts the file. The list, the adapter and the single preview
 * player are shared by all these paths. The player is released on every new selection and when the
 * fragment is destroyed.
 */
package com.belribex.anycam;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.belribex.anycam.entity.MusicInfo;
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
 * The edit screen's music strip (MusicAdapter). Its first entry is null: no music. The tracks are
 * listed in the shipped data file music/list.json; a chosen track is played once as a preview.
 */
public class MusicFragment extends BaseFragment {

    /**
     * Optional; when unset, a selection still plays its preview but is not reported.
     */
    public MusicSelectListener listener;

    private RecyclerView musicRecycler;
    private MusicAdapter adapter;
    /**
     * Index 0 always holds null, so adapter positions equal list indices, the "no music" entry
     * included.
     */
    private List<MusicInfo> musicList = new ArrayList<>();
    /**
     * At most one player exists; stopPreview releases it before another is created.
     */
    private MediaPlayer previewPlayer;

    public interface MusicSelectListener {
        /**
         * @param path asset path or downloaded file of the track; null for no music
         */
        void onMusicSelected(String path, String name);
    }

    public MusicFragment() {
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // The root view is the RecyclerView itself, which handleClick casts back.
        View rootView = new RecyclerView(getActivity());
        // handleClick must run first, because initData sets the adapter on the musicRecycler that
        // handleClick assigns.
        handleClick(rootView);
        initData();
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Releases the preview player so that a playing track stops with the screen.
        stopPreview();
        super.onDestroy();
    }

    @Override
    protected final void handleClick(View view) {
        musicRecycler = (RecyclerView) view;
        musicRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
    }

    @Override
    protected final void initData() {
        // Clearing first stops repeated calls from stacking a second copy of the catalogue.
        musicList.clear();
        musicList.add(null);
        try (InputStream in = getActivity().getAssets().open("music/list.json")) {
            // Parsed directly from the asset stream as a JSON array of MusicInfo;
            // try-with-resources closes the stream.
            List<MusicInfo> tracks = new Gson().fromJson(new InputStreamReader(in, "UTF-8"),
                    new TypeToken<List<MusicInfo>>() {}.getType());
            musicList.addAll(tracks);
        } catch (IOException e) {
            // no catalogue: only "no music" is offered
        }
        adapter = new MusicAdapter(getActivity(), musicList);
        // Tracks already on the device are reported at once; others are fetched first and reported
        // only if the download passes the check.
        adapter.listener = new MusicAdapter.OnMusicSelectedListener() {
            @Override
            public final void onMusicSelected(MusicInfo music, boolean isDownloaded) {
                if (music != null && !isDownloaded) {
                    downloadMusic(music);
                    return;
                }
                reportSelection(music);
            }
        };
        musicRecycler.setAdapter(adapter);
    }

    /**
     * Selects the track with this music id (0 = no music) and reports it; a track not downloaded
     * yet is fetched first. An id not in the list changes nothing.
     */
    public void selectMusicById(int musicId) {
        // Before onCreateView there is no adapter or list, so the call is ignored.
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < musicList.size(); i++) {
            MusicInfo music = musicList.get(i);
            // Compared as text, so id 12 matches a track whose music id is "12", while id 0
            // matches only the null entry.
            boolean match = music == null ? musicId == 0 : TextUtils.equals(music.getMusicId(), String.valueOf(musicId));
            if (match) {
                // The check also records a bundled track's asset path, which getLocalPath returns.
                if (music != null && !MusicAdapter.isMusicAvailable(getActivity(), music)) {
                    downloadMusic(music);
                    return;
                }
                adapter.setSelectedPosition(i);
                reportSelection(music);
                return;
            }
        }
    }

    /**
     * Forgets the tracks' download states, so they are checked again (after templates and
     * their music were fetched).
     */
    public void clearMusicList() {
        if (adapter != null) {
            adapter.cache.clear();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebinds the rows when the licence state changed.
     */
    public void initScreenSize() {
        if (adapter != null) {
            adapter.refreshLicense();
        }
    }

    /**
     * Fetches the track into its local path (FilterDirectory); it is selected only when the file
     * has the track's MD5, otherwise the file is dropped and the user told.
     */
    private void downloadMusic(final MusicInfo music) {
        // The download target is the same local path that reportSelection later reports and
        // playPreview plays.
        final File file = new File(adapter.getLocalPath(music));
        showLoading();
        FileDownloader.download(music.getUrl(), new HttpCallback.FileDownloadCallback(file.getPath()) {

            @Override
            public final void onSuccess(int code, Object response) {
                // The fragment may have been detached while the download ran; then the result is
                // ignored.
                if (getActivity() == null) {
                    return;
                }
                hideLoading();
                int position = musicList.indexOf(music);
                // Dropping the cached state makes the row check the file again on its next bind.
                adapter.removeCachedState(position);
                // A status outside 200–299 shows the message with the code appended, e.g. ": 404",
                // and selects nothing.
                if (code < 200 || code >= 300) {
                    String msg = getActivity().getString(R.string.ct);
                    Toast.makeText(getActivity(), msg + ": " + code, Toast.LENGTH_SHORT).show();
                } else if (MusicAdapter.isMusicAvailable(getActivity(), music)) {
                    adapter.setSelectedPosition(position);
                    reportSelection(music);
                } else {
                    // A file that fails the check is deleted, so it cannot later be taken as
                    // downloaded.
                    file.delete();
                    Toast.makeText(getActivity(), R.string.bk, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public final void onFailure(IOException ex) {
                if (getActivity() == null) {
                    return;
                }
                hideLoading();
                // A timeout gets its own message; every other I/O error shares the message used
                // for a failed check.
                int text = ex instanceof SocketTimeoutException ? R.string.bi : R.string.bk;
                Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Plays the track as a preview (no music stops it) and reports it.
     */
    private void reportSelection(MusicInfo music) {
        // getLocalPath gives an asset path for bundled tracks and a file path otherwise.
        String path = music == null ? null : adapter.getLocalPath(music);
        // The preview plays even when no listener is set.
        playPreview(path);
        if (listener == null) {
            return;
        }
        listener.onMusicSelected(path, music == null ? null : music.getName());
    }

    /**
     * Starts the file or asset once, after stopping the one playing; a null path only stops.
     * Assets are opened as FrameVideoRecorder opens them.
     */
    private void playPreview(String path) {
        // Stopping first keeps a single player alive, even when the new source then fails to open.
        stopPreview();
        if (path == null) {
            return;
        }
        previewPlayer = new MediaPlayer();
        try {
            // Absolute paths are downloaded files; anything else is read as an asset path.
            if (path.startsWith("/")) {
                previewPlayer.setDataSource(path);
            } else {
                // The offset and length pick the track out of the descriptor openFd returns.
                // MediaPlayer does not need the descriptor after setDataSource returns, so it can
                // be closed here.
                try (AssetFileDescriptor descriptor = getActivity().getAssets().openFd(path)) {
                    previewPlayer.setDataSource(descriptor.getFileDescriptor(),
                            descriptor.getStartOffset(), descriptor.getLength());
                }
            }
            // prepare blocks until the source is ready, so start runs only for a source that
            // opened and prepared.
            previewPlayer.prepare();
            previewPlayer.start();
        } catch (IOException | RuntimeException e) {
            // A source that cannot be opened or played leaves no player behind and shows no
            // message.
            stopPreview();
        }
    }

    private void stopPreview() {
        if (previewPlayer != null) {
            // Set to null after release, so later calls neither reuse it nor release it twice.
            previewPlayer.release();
            previewPlayer = null;
        }
    }
}
