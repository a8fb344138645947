/*
 * RecyclerView adapter for template posters. Each poster is either an asset under "template/" or a
 * file named after its URL in the cache directory. Binding enlarges and borders the selected row
 * and loads a thumbnail from the template file or the poster's image URL. It also sets the pro,
 * download and music icons. Lock state and download state are cached per position, so
 * clearLockCache and removeCachedState must be called when the list or files change. A click first
 * passes openPaymentIfLocked, then moves the selection for downloaded posters and notifies the
 * listener.
 */
package com.belribex.anycam;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;
import com.cameras.livephoto.R;
import com.belribex.anycam.binding.PaymentActivity;
import com.belribex.anycam.entity.MusicInfo;
import com.belribex.anycam.entity.PosterBean;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * <p>
 * 模板适配器
 */
public class PosterAdapter2 extends RecyclerView.Adapter {

    private static final String TAG = "aou";

    /**
     * 当前已选中的item position.
     */
    private int selectedPosition = -1;

    private List<PosterBean> posters;

    private Activity activity;

    public OnPosterSelectedListener listener;
    /**
     * Result of LicenseChecker, read in the constructor and updated by refreshPaidState.
     */
    private boolean isPaid;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((PosterViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent);
    }

    public interface OnPosterSelectedListener {
        void onPosterSelected(PosterBean poster, boolean isDownloaded);
    }

    public PosterAdapter2(Activity activity, List<PosterBean> posters) {
        this.activity = activity;
        this.posters = posters;
        this.lockStates = new HashMap<>();
        this.downloadedCache = new HashMap<>();
        this.isPaid = LicenseChecker.check(activity, "YOUR_APP_ID", "YOUR_APP_SECRET");
    }

    /**
     * Rebinds every row only when the paid state actually changed.
     */
    public final void refreshPaidState() {
        boolean paid = LicenseChecker.check(activity, "YOUR_APP_ID", "YOUR_APP_SECRET");
        if (isPaid != paid) {
            isPaid = paid;
            notifyDataSetChanged();
        }
    }

    private PosterViewHolder inflateHolder(ViewGroup parent) {
        View layout = LayoutInflater.from(activity).inflate(R.layout.bp, parent, false);
        return new PosterViewHolder(layout);
    }

    private void bindItem(final PosterViewHolder holder, final int position) {
        // The selected row is 77dp with a 2dp stroke border; others are 69dp with the border gone.
        // Both branches set the size because holders are recycled.
        if (position == selectedPosition) {
            ConstraintLayout.LayoutParams poster_params = (ConstraintLayout.LayoutParams) holder.posterImage.getLayoutParams();
            poster_params.width = DensityUtils.dpToPx(activity, 77f);
            poster_params.height = DensityUtils.dpToPx(activity, 77f);
            holder.posterImage.setLayoutParams(poster_params);
            holder.selectedBorder.setVisibility(View.VISIBLE);
            ShapeBuilder.builder().cornerRadius(activity, 3f).stroke(activity, 2f, "#FF4048FD").fillColor(Color.TRANSPARENT).apply(holder.selectedBorder);
        } else {
            ConstraintLayout.LayoutParams poster_params = (ConstraintLayout.LayoutParams) holder.posterImage.getLayoutParams();
            poster_params.width = DensityUtils.dpToPx(activity, 69f);
            poster_params.height = DensityUtils.dpToPx(activity, 69f);
            holder.posterImage.setLayoutParams(poster_params);
            holder.selectedBorder.setVisibility(View.GONE);
        }
        ShapeBuilder.builder().cornerRadius(activity, 5f).fillColor(0xff000000).apply(holder.posterImage);
        final PosterBean poster = posters.get(position);
        // A null poster returns after sizing, before any image, icon or click listener is set for
        // this binding.
        if (poster == null) {
            return;
        }
        final String posterRealPath;
        String assetsPath = poster.getAssetsPath();
        // Captured at bind time; the click handler uses this value rather than rechecking.
        final boolean downloadState = isDownloaded(position, poster);
        // 如果assets里有缓存，从本地加载，否则从网络加载
        if (assetsPath != null) {
            // 从本地加载
            loadCachedImage(holder, position, assetsPath);
            posterRealPath = assetsPath;
        } else {
            // 加载网络图片
            bindPosterImage(holder, position, poster);
            // For a network poster the click path is the expected cache-dir file, whether or not
            // it has been downloaded.
            posterRealPath = resolveLocalPath(activity, poster);
        }
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // A null path, when the poster URL yields no file name, makes the row ignore
                // clicks.
                if (posterRealPath == null) {
                    return;
                }
                if (openPaymentIfLocked(posterRealPath, position)) {
                    return;
                }
                // Only downloaded posters become selected: the old row and the new row are both
                // notified so each rebinds its size and border. Undownloaded posters still reach
                // the listener with false.
                if (downloadState) {
                    notifyItemChanged(selectedPosition);
                    // Uses the holder's current adapter position rather than the bind-time
                    // position, which may be stale after inserts or removals.
                    selectedPosition = holder.getAdapterPosition();
                    notifyItemChanged(selectedPosition);
                }
                if (PosterAdapter2.this.listener != null) {
                    PosterAdapter2.this.listener.onPosterSelected(poster, downloadState);
                }
            }
        });
    }

    /**
     * Opens the payment screen, and gives true, when the template is locked and the user has not
     * paid. The template panel (TemplateFragment) checks its choices by this rule too.
     */
    final boolean openPaymentIfLocked(String posterPath, int position) {
        // Refreshing first lets a purchase made since the last bind unlock the item at once.
        refreshPaidState();
        int lockState = getLockState(posterPath, position);
        // A lock state of 1 means the template needs payment.
        if (lockState == 1 && !isPaid) {
            // 需要付费 但是未付费
            PaymentActivity.launch(activity, "\u4ece\u5728\u7ebf\u6a21\u677f");
            return true;
        }
        return false;
    }

    static final class PosterViewHolder extends RecyclerView.ViewHolder {

        private ConstraintLayout container;
        private ImageView posterImage;
        private ImageView proIcon;
        private View selectedBorder;
        private View downloadIcon;
        private View musicIcon;

        PosterViewHolder(View itemView) {
            super(itemView);
            this.container = itemView.findViewById(R.id.fi);
            this.posterImage = itemView.findViewById(R.id.eh);
            this.proIcon = itemView.findViewById(R.id.eb);
            this.selectedBorder = itemView.findViewById(R.id.hv);
            this.downloadIcon = itemView.findViewById(R.id.e6);
            this.musicIcon = itemView.findViewById(R.id.ed);
        }
    }

    @Override
    public int getItemCount() {
        if (posters == null) {
            return 0;
        } else {
            return posters.size();
        }
    }

    private void loadCachedImage(final PosterViewHolder holder, int position, String posterPath) {
        try {
            // The image bytes come from the chunk found with arguments 2 and 1. Glide keys them by
            // path through StringSignature, with the disk cache off and the memory cache on.
            WfParser.Chunk resizedMetaChunk = WfParser.findChunk(activity, posterPath, 2, 1);
            if (resizedMetaChunk != null && resizedMetaChunk.data != null) {
                int size = DensityUtils.dpToPx(activity, 69);
                Glide.with(activity).load(resizedMetaChunk.data).override(size, size).fitCenter().centerCrop().dontAnimate().signature(new StringSignature(posterPath)).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(false).into(holder.posterImage);
            }
            int lockState = getLockState(posterPath, position);
            if (lockState == 1 && !isPaid) {
                holder.proIcon.setVisibility(View.VISIBLE);
            } else {
                holder.proIcon.setVisibility(View.GONE);
            }
            // 本地可以从本地读取，自然不需要网路下载图标
            holder.downloadIcon.setVisibility(View.INVISIBLE);
            // 根据文件名第四段决定是否显示标志图标
            if (hasExtraFlag(posterPath)) {
                holder.musicIcon.setVisibility(View.VISIBLE);
            } else {
                holder.musicIcon.setVisibility(View.INVISIBLE);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void bindPosterImage(final PosterViewHolder holder, int position, PosterBean poster) {
        // On a normal bind this hits downloadedCache, filled by the earlier call in bindItem.
        boolean isDownloaded = isDownloaded(position, poster);
        if (isDownloaded) {
            holder.downloadIcon.setVisibility(View.INVISIBLE);
        } else {
            holder.downloadIcon.setVisibility(View.VISIBLE);
        }
        int size = DensityUtils.dpToPx(activity, 69);
        // 从云端列表读取
        String imageUrl = poster.getImage();
        // The image URL takes precedence; the downloaded file's embedded image is used only when
        // there is no URL.
        if (imageUrl != null) {
            Glide.with(activity).load(imageUrl).override(size, size).fitCenter().centerCrop().dontAnimate().into(holder.posterImage);
        } else if (isDownloaded) {
            try {
                String localPath = resolveLocalPath(activity, poster);
                if (TextUtils.isEmpty(localPath)) {
                    return;
                } else {
                    // 从已下载的模板读取
                    WfParser.Chunk resizedMetaChunk = WfParser.findChunk(activity, localPath, 2, 1);
                    if (resizedMetaChunk != null && resizedMetaChunk.data != null) {
                        Glide.with(activity).load(resizedMetaChunk.data).override(size, size).fitCenter().centerCrop().dontAnimate().signature(new StringSignature(localPath)).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(false).into(holder.posterImage);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String posterPath = resolveLocalPath(activity, poster);
        if (posterPath != null) {
            // 根据文件名第四段决定是否显示标志图标
            if (hasExtraFlag(posterPath)) {
                holder.musicIcon.setVisibility(View.VISIBLE);
            } else {
                holder.musicIcon.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.musicIcon.setVisibility(View.INVISIBLE);
        }
    }

    public static String resolveLocalPath(Context context, PosterBean poster) {
        String fileName = getFileName(poster);
        if (fileName == null) {
            return null;
        } else {
            // For example, a URL ending in t_12_0_1 gives the cache dir, a separator, then
            // t_12_0_1.
            return CacheFileUtils.getCacheDir(context) + File.separator + fileName;
        }
    }

    public static String getFileName(PosterBean poster) {
        if (poster == null) {
            return null;
        }
        // 获取模板名称
        String url = poster.getUrl();
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // For a URL such as a/b/t_12_0_1 this returns t_12_0_1. A URL ending in "/" or with no "/"
        // gives null.
        int start = url.lastIndexOf("/");
        if (start >= 0 && start < url.length() - 1) {
            return url.substring(start + 1, url.length());
        } else {
            return null;
        }
    }

    /**
     * 从路径中获取id
     */
    public static int parseIdFromPath(String fileName) {
        int id = 0;
        try {
            // Splits the whole string on "_" and parses the second part: t_12_0_1 gives 12. A null
            // string, too few parts or a non-number give 0.
            id = Integer.parseInt(fileName.split("_")[1]);
        } catch (Exception e) {
        }
        return id;
    }

    /**
     * 文件名第四段不为0时表示带有额外标志。
     */
    private static boolean hasExtraFlag(String modelPath) {
        // Splits the whole path on "_": t_12_0_1 yields a fourth part of 1, so the result is true.
        // t_12_0 has no fourth part, giving 0 and false.
        return parseFourthSegment(modelPath) != 0;
    }

    /**
     * 提取文件名中第四个下划线分隔的数字，解析失败时返回0。
     */
    public static int parseFourthSegment(String fileName) {
        int id = 0;
        try {
            id = Integer.parseInt(fileName.split("_")[3]);
        } catch (Exception e) {
        }
        return id;
    }

    /**
     * 按位置缓存每个模板是否需要付费(0否1是)
     */
    private HashMap<Integer, Integer> lockStates;

    /**
     * 获取 模板是否需要付费 (0否1是)
     */
    private int getLockState(String modelPath, int position) {
        if (lockStates.containsKey(position)) {
            int lockState;
            try {
                // If reading the cached value fails, for instance when unboxing a null, the lock
                // state is reread from the file.
                lockState = lockStates.get(position);
            } catch (Exception e) {
                e.printStackTrace();
                lockState = readLockState(modelPath, position);
            }
            return lockState;
        }
        return readLockState(modelPath, position);
    }

    /**
     * 从模板数据的 lock 字段读取是否需要付费，并缓存结果
     */
    private int readLockState(String modelPath, int position) {
        int lockState = 0;
        try {
            // Reads the chunk found with arguments 1 and 1 and treats its bytes as text in the
            // platform charset.
            WfParser.Chunk modelChunk = WfParser.findChunk(activity, modelPath, 1, 1);
            if (modelChunk != null && modelChunk.data != null) {
                String model = new String(modelChunk.data);
                // Takes the single character right after the first lock": match. For example,
                // "lock":1, gives "1" and state 1; anything else, such as a space before the
                // digit, gives 0.
                int index = model.indexOf("lock\":");
                if (index >= 0 & index < model.length() - 7) {
                    String lock = model.substring(index + 6, index + 7);
                    if (lock.equals("1")) {
                        lockState = 1;
                    }
                    // The result is cached only when the key is found far enough from the end of
                    // the text. If it is not cached, or an exception occurs, 0 is returned and the
                    // file is read again on the next call.
                    lockStates.put(position, lockState);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lockState;
    }

    public final void clearLockCache() {
        if (lockStates != null) {
            lockStates.clear();
        }
    }

    public final void removeCachedState(int position) {
        if (downloadedCache.containsKey(position)) {
            downloadedCache.remove(position);
        }
    }

    /**
     * Keyed by adapter position; removeCachedState drops one entry so the next bind rechecks that
     * poster.
     */
    public HashMap<Integer, Boolean> downloadedCache;

    private boolean isDownloaded(int position, PosterBean poster) {
        // After the first check for a position, later calls return the stored value even if the
        // file changes.
        if (downloadedCache.containsKey(position)) {
            return downloadedCache.get(position);
        }
        boolean downloaded = isPosterReady(activity, poster);
        downloadedCache.put(position, downloaded);
        return downloaded;
    }

    public static boolean isPosterReady(Context context, PosterBean poster) {
        String url = poster.getUrl();
        String md5 = poster.getMd5();
        // A URL and an MD5 are both required, even for a poster that exists only in assets.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(md5)) {
            return false;
        }
        int start = url.lastIndexOf("/");
        if (start >= 0 && start < url.length() - 1) {
            String fileName = url.substring(start + 1, url.length());
            String md5From_FileUrl = null;
            try {
                // 判断文件是否存在
                String[] fileNames = context.getResources().getAssets().list("template");
                if (fileNames != null && fileNames.length > 0) {
                    for (String templateModel : fileNames) {
                        if (fileName.equals(templateModel)) {
                            // 设置asset路径
                            poster.setAssetsPath("template/" + templateModel);
                            if (isMusicReady(context, poster)) {
                                return true;
                            }
                        }
                    }
                }
            } catch (Exception ignored) {

            }
            File cacheDir = CacheFileUtils.getCacheDir(context);
            if (!cacheDir.exists()) {
                return false;
            } else {
                File[] files = cacheDir.listFiles();
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        String fileUrl = file.getAbsolutePath();
                        int i_start = fileUrl.lastIndexOf("/");
                        if (i_start >= 0 && i_start < fileUrl.length() - 1) {
                            String file_FileName = fileUrl.substring(i_start + 1, fileUrl.length());
                            if (fileName.equals(file_FileName)) {
                                // Compared with String.equals, so the stored MD5 must match the
                                // computed one exactly, including letter case.
                                md5From_FileUrl = CryptoUtils.calculateMd5(file);
                                if (md5From_FileUrl.equals(md5)) {
                                    if (isMusicReady(context, poster)) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                    return false;
                }
                return false;
            }
        }
        return false;
    }

    public static boolean isMusicReady(Context context, PosterBean poster) {
        String musicUrl = poster.getMusicUrl();
        String musicId = poster.getMusicId();
        String musicMd5 = poster.getMusicMd5();
        // A poster missing any of the three music fields has no background music and counts as
        // ready.
        if (TextUtils.isEmpty(musicUrl) || TextUtils.isEmpty(musicId) || TextUtils.isEmpty(musicMd5)) {
            // 背景音乐不存在
            return true;
        } else {
            MusicInfo music = new MusicInfo();
            music.setUrl(musicUrl);
            music.setMusicId(musicId);
            music.setMd5(musicMd5);
            return MusicAdapter.isMusicAvailable(context, music);
        }
    }

    public final void setSelectedPosition(int selectedPosition) {
        // Notifies the old row and the new row so both rebind their size and border.
        notifyItemChanged(this.selectedPosition);
        this.selectedPosition = selectedPosition;
        notifyItemChanged(this.selectedPosition);
    }
}
