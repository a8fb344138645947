package com.belribex.anycam;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belribex.anycam.entity.MusicInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The edit screen's music strip (MusicAdapter). Its first entry is null: no music.
 */
public class MusicFragment extends BaseFragment {

    public MusicSelectListener listener;

    private RecyclerView musicRecycler;
    private MusicAdapter adapter;
    private List<MusicInfo> musicList = new ArrayList<>();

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
        View rootView = new RecyclerView(getActivity());
        handleClick(rootView);
        initData();
        return rootView;
    }

    @Override
    protected final void handleClick(View view) {
        musicRecycler = (RecyclerView) view;
        musicRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
    }

    @Override
    protected final void initData() {
        musicList.clear();
        musicList.add(null);
        // TODO(area G): add the tracks of the music catalogue (assets music/ and the server list)
        adapter = new MusicAdapter(getActivity(), musicList);
        adapter.listener = new MusicAdapter.OnMusicSelectedListener() {
            @Override
            public final void onMusicSelected(MusicInfo music, boolean isDownloaded) {
                if (music != null && !isDownloaded) {
                    // TODO(area G): download the track into FilterDirectory, then select it
                    return;
                }
                reportSelection(music);
            }
        };
        musicRecycler.setAdapter(adapter);
    }

    /**
     * Selects the track with this music id (0 = no music) and reports it; an id not in the list
     * changes nothing.
     */
    public void selectMusicById(int musicId) {
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < musicList.size(); i++) {
            MusicInfo music = musicList.get(i);
            boolean match = music == null ? musicId == 0 : TextUtils.equals(music.getMusicId(), String.valueOf(musicId));
            if (match) {
                // TODO(area G): a track not downloaded yet is fetched first
                adapter.setSelectedPosition(i);
                reportSelection(music);
                return;
            }
        }
    }

    /**
     * Forgets the tracks' download states, so they are checked again (guess: after templates and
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

    private void reportSelection(MusicInfo music) {
        if (listener == null) {
            return;
        }
        if (music == null) {
            listener.onMusicSelected(null, null);
        } else {
            listener.onMusicSelected(adapter.getLocalPath(music), music.getName());
        }
    }
}
