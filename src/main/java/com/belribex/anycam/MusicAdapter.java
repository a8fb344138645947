/*
 * Shows a list of music tracks in a RecyclerView. One selected row is drawn larger, with a ring
 * and a rotating cover, and tracks that are not available on the device get a mark. bindItem asks
 * isDownloaded for each track's availability, and isDownloaded caches the answer by adapter
 * position in `cache`. isMusicAvailable searches the bundled assets under "music/<prefix>" first
 * and then a local directory, matching a file name built by buildFileName and checking the local
 * file's MD5. A click moves selectedPosition only for a null or available track, but every click
 * is passed to the listener; cached answers stay until removeCachedState clears that position.
 */
package com.belribex.anycam;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cameras.livephoto.R;
import com.belribex.anycam.entity.MusicInfo;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class MusicAdapter extends RecyclerView.Adapter {
    private Activity               activity;
    private List<MusicInfo>        musicList;
    public  OnMusicSelectedListener listener;
    /**
     * Keyed by adapter position, not by track, and filled lazily by isDownloaded; a stale entry
     * stays until removeCachedState drops it.
     */
    public HashMap<Integer, Boolean> cache;
    private boolean licensed;
    private static final String TAG = "aor";
    /**
     * -1 means no row is selected, because no bound position ever equals it.
     */
    private int selectedPosition = -1;
    @Override public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) { bindItem((ViewHolder) viewHolder, i); }
    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) { return createHolder(viewGroup); }
    public MusicAdapter(Activity activity, List<MusicInfo> musicList) {
        this.activity = activity;
        this.musicList = musicList;
        this.cache = new HashMap<>();
        licensed = LicenseChecker.check(activity, "YOUR_APP_ID", "YOUR_APP_KEY");
    }
    /**
     * Runs the check again and rebinds every row only when the result has changed, so a repeated
     * call with no change redraws nothing.
     */
    public final void refreshLicense() {
        boolean check = LicenseChecker.check(activity, "YOUR_APP_ID", "YOUR_APP_KEY");
        if (licensed != check) {
            licensed = check;
            notifyDataSetChanged();
        }
    }
    private ViewHolder createHolder(ViewGroup group) {
        View view = LayoutInflater.from(activity).inflate(R.layout.bo, group, false);
        return new ViewHolder(view);
    }
    private void bindItem(ViewHolder holder, int i) {
        // In the selected state the cover is 77dp against 69dp otherwise, and the ring's corner
        // radius of 38.5dp is half of 77, which makes the ring a circle around the enlarged cover.
        if (i == selectedPosition) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) holder.cover.getLayoutParams();
            lp.width = DensityUtils.dpToPx(activity, 77f);
            lp.height = DensityUtils.dpToPx(activity, 77f);
            holder.cover.setLayoutParams(lp);
            holder.title.setTextColor(Color.parseColor("#FFFFFFFF"));
            holder.ring.setVisibility(View.VISIBLE);
            ShapeBuilder.builder()
                        .cornerRadius(activity, 38.5f)
                        .stroke(activity, 2f, "#FF4048FD")
                        .fillColor("#4D141758")
                        .apply(holder.ring);
            holder.icon.setImageResource(R.drawable.d7);
            // Position 0 never spins, even when selected; any other selected position starts an
            // endless rotation.
            if (i == 0) {
                holder.cover.clearAnimation();
            } else {
                startRotation(holder.cover);
            }
        } else {
            // Every property set in the selected branch is reset here, because holders are
            // recycled and a view last bound as selected would otherwise keep its size, ring, icon
            // and rotation.
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) holder.cover.getLayoutParams();
            lp.width = DensityUtils.dpToPx(activity, 69f);
            lp.height = DensityUtils.dpToPx(activity, 69f);
            holder.cover.setLayoutParams(lp);
            holder.title.setTextColor(Color.parseColor("#FF71788F"));
            holder.ring.setVisibility(View.GONE);
            holder.icon.setImageResource(R.drawable.d6);
            holder.cover.clearAnimation();
        }
        boolean downloaded = false;
        final MusicInfo music = musicList.get(i);
        if (music != null) {
            // The cover is decoded at 69dp square in both states, so the selected 77dp view shows
            // the same bitmap scaled up by centerCrop.
            int size = DensityUtils.dpToPx(activity, 69f);
            String image = music.getImage();
            if (image != null) {
                Glide.with(activity)
                           .load(image)
                           .override(size, size)
                           .centerCrop()
                           .dontAnimate()
                           .into(holder.cover);
            } else {
                String thumbnailPath = music.getThumbnailPath();
                if (thumbnailPath != null) {
                    Glide.with(activity)
                               .load(Uri.parse("file:///android_asset/" + thumbnailPath))
                               .override(size, size)
                               .centerCrop()
                               .dontAnimate()
                               .into(holder.cover);
                } else {
                    Glide.clear(holder.cover);
                }
            }
            String name = music.getName();
            if (name != null) {
                holder.title.setText(name);
            } else {
                holder.title.setText("");
            }
            // The mark is shown only for tracks that are not available; INVISIBLE keeps its layout
            // space, so rows line up either way.
            downloaded = isDownloaded(i, music);
            if (downloaded) {
                holder.mark.setVisibility(View.INVISIBLE);
            } else {
                holder.mark.setVisibility(View.VISIBLE);
            }
        } else {
            // A null entry gets a fixed cover and title, and it stays selectable because its
            // availability remains false.
            holder.cover.setImageResource(R.drawable.d8);
            holder.title.setText(R.string.bj);
            holder.mark.setVisibility(View.INVISIBLE);
        }
        // The click handler uses the availability found at bind time, not a fresh check, so it
        // updates only when the row is rebound.
        final boolean finalDownloaded = downloaded;
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override public final void onClick(View v) {
                // An unavailable track does not become selected, though its click still reaches
                // the listener with false. getAdapterPosition is used instead of i because the
                // item may have moved since this row was bound.
                if (music == null || finalDownloaded) {
                    notifyItemChanged(selectedPosition);
                    selectedPosition = holder.getAdapterPosition();
                    notifyItemChanged(selectedPosition);
                }
                if (listener != null) { listener.onMusicSelected(music, finalDownloaded); }
            }
        });
    }
    @Override public int getItemCount() { return musicList == null ? 0 : musicList.size(); }
    /**
     * Redraws the old selection and then the new one; passing the current position redraws that
     * row twice.
     */
    public final void setSelectedPosition(int position) {
        notifyItemChanged(selectedPosition);
        selectedPosition = position;
        notifyItemChanged(selectedPosition);
    }
    /**
     * The next bind at position i then scans assets and files again instead of using the cached
     * answer.
     */
    public final void removeCachedState(int i) {
        if (cache.containsKey(i)) { cache.remove(i); }
    }
    /**
     * The first bind of a position pays for the asset and directory scan, which may hash a file;
     * later binds return the cached Boolean.
     */
    private boolean isDownloaded(int i, MusicInfo music) {
        if (cache.containsKey(i)) {
            return cache.get(i);
        } else {
            boolean available = isMusicAvailable(activity, music);
            cache.put(i, available);
            return available;
        }
    }
    /**
     * Example: musicId "12", md5 "ab" and a URL ending in "song.mp3" build "12_ab.mp3", so the
     * prefix is "12" and the search looks in assets "music/12". A match there also stores the
     * assets path on the MusicInfo, which getLocalPath reads later.
     */
    public static boolean isMusicAvailable(Context context, MusicInfo music) {
        String fileName = buildFileName(music);
        if (fileName == null) { return false; }
        /* 检测Assets目录下是否存在 */
        try {
            // buildFileName always puts an underscore into the name, so indexOf finds one, and the
            // prefix is the text before the first underscore.
            String classify = fileName.substring(0, fileName.indexOf("_"));
            String[] classifyDirs = context.getResources().getAssets().list("music");
            if (classifyDirs != null && classifyDirs.length > 0) {
                for (String classifyDir : classifyDirs) {
                    if (classify.equals(classifyDir)) {
                        String[] list = context.getResources().getAssets().list("music/" + classifyDir);
                        List<String> containerList = Arrays.asList(list);
                        if (containerList.contains(fileName)) {
                            music.setAssetsPath("music/" + classifyDir + "/" + fileName);
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        /* 检测本地目录下是否存在 */
        File directory = FilterDirectory.getDirectory(context);
        // A missing directory, or one with no files, means the track is not available.
        if (!directory.exists()) { return false; }
        File[] music_files = directory.listFiles();
        if (music_files == null || music_files.length <= 0) { return false; }
        for (File file : music_files) {
            String filePath = file.getAbsolutePath();
            int slash = filePath.lastIndexOf("/");
            // Any exception while listing assets was swallowed above, so a failed asset lookup
            // still reaches this directory scan.
            if (slash < 0 || slash >= filePath.length() - 1) { continue; }
            String filename = filePath.substring(slash + 1, filePath.length());
            int start = filename.lastIndexOf("_");
            // Names with no underscore are skipped here, and names with no dot after the last
            // underscore are skipped below; for example "12_ab.mp3" passes both checks.
            if (start < 0 || start >= filename.length()) { continue; }
            String musicId = filename.substring(0, start);
            String md5 = filename.substring(start + 1, filename.length());
            int end = md5.indexOf(".");
            if (end < 0 || end >= filename.length()) { continue; }
            String nameMd5 = md5.substring(0, end);
            // Only a file whose name equals the built name is hashed, so at most the exact
            // candidates pay for the full MD5 computation.
            if (!fileName.equals(filename)) { continue; }
            String md5_filename = CryptoUtils.calculateMd5(file);
            String md5_music = music.getMd5();
            // The name contains the expected MD5, so this compares the file's real content hash
            // with it and rejects a partial or corrupt file of the right name.
            if (md5_filename.equals(md5_music)) { return true; }
        }
        return false;
    }
    /**
     * Returns the assets path when isMusicAvailable has already recorded one; otherwise it joins
     * the local directory and the built file name.
     */
    public final String getLocalPath(MusicInfo music) {
        String assetsPath = music.getAssetsPath();
        if (!TextUtils.isEmpty(assetsPath)) { return assetsPath; }
        String fileName = buildFileName(music);
        return FilterDirectory.getDirectory(activity).getAbsolutePath() +
                File.separator + fileName;
    }
    /**
     * The extension is taken from the last dot in the URL and keeps the dot. The result is null if
     * any of the three fields is empty, or if the URL has no dot or ends with one.
     */
    private static String buildFileName(MusicInfo music) {
        String url = music.getUrl();
        String musicId = music.getMusicId();
        String md5 = music.getMd5();
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(musicId) || TextUtils.isEmpty(md5)) {
            return null;
        }
        int postfix = url.lastIndexOf(".");
        if (postfix < 0 || postfix >= url.length() - 1) { return null; }
        return musicId + "_" + md5 + url.substring(postfix, url.length());
    }
    /**
     * Parses the text between the last "/" and the next "_" as a number, so "/d/12_ab.mp3" gives
     * 12. With no slash the search starts at index 0, so "12_ab.mp3" also gives 12; any parse
     * failure or a null path gives 0.
     */
    public static int parseIdFromPath(String filepath) {
        int id = 0;
        try {
            int slash = filepath.lastIndexOf("/");
            int end = filepath.indexOf("_", slash);
            String substring = filepath.substring(slash + 1, end);
            id = Integer.parseInt(substring);
        } catch (Exception e) {
            id = 0;
        }
        return id;
    }
    /**
     * The name is compared with the entries directly under assets "music", which are the prefix
     * folders, not the files inside them.
     */
    public static boolean isInAssets(Context context, String fileName) {
        try {
            String[] classifyDirs = context.getResources().getAssets().list("music");
            if (classifyDirs != null && classifyDirs.length > 0) {
                for (String classifyDir : classifyDirs) {
                    if (fileName.equals(classifyDir)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }
        return false;
    }
    /**
     * The cover turns once every 10 seconds about its center, linearly and without end, until the
     * animation is cleared.
     */
    private void startRotation(final View view) {
        RotateAnimation anim = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF,
                0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(10000);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.RESTART);
        anim.setInterpolator(new LinearInterpolator());
        // Transient state keeps RecyclerView from recycling the view while it rotates; the
        // listener below resets it when the animation ends.
        view.setHasTransientState(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override public final void onAnimationStart(Animation animation) {}
            @Override public final void onAnimationEnd(Animation animation) {
                view.setHasTransientState(false);
            }
            @Override public final void onAnimationRepeat(Animation animation) {}
        });
        view.startAnimation(anim);
    }
    /**
     * Looks up the row's child views once per inflated row, so binds do not search the view tree
     * again.
     */
    static final class ViewHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout container;
        private ImageView        cover;
        private ImageView        icon;
        private TextView         title;
        private View             ring;
        private View             mark;
        ViewHolder(View itemView) {
            super(itemView);
            container = (ConstraintLayout) itemView.findViewById(R.id.fi);
            cover = (ImageView) itemView.findViewById(R.id.ee);
            icon = (ImageView) itemView.findViewById(R.id.e5);
            title = (TextView) itemView.findViewById(R.id.jk);
            ring = itemView.findViewById(R.id.hv);
            mark = itemView.findViewById(R.id.e6);
        }
    }
    public interface OnMusicSelectedListener {
        /**
         * music may be null for a placeholder row; isDownloaded is the availability found when
         * that row was bound.
         */
        void onMusicSelected(MusicInfo music, boolean isDownloaded);
    }
}
