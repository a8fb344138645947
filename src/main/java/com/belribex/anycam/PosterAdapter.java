/*
 * Fills a two-column staggered grid of posters. Each cell is half the screen wide less 5dp, and
 * its height follows the poster's aspect ratio. Each bind loads the cover and shows download
 * progress or a status icon from the poster's state and PosterAdapter2.isPosterReady. A music icon
 * appears when the poster carries complete music data. A click checks readiness again and either
 * opens the poster or asks the listener to start a download.
 */
package com.belribex.anycam;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cameras.livephoto.R;
import com.belribex.anycam.entity.PosterBean;
import com.belribex.anycam.widget.LoadingMask;

import java.util.List;

public class PosterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String         TAG = "aot";
    private List<PosterBean>          posters;
    private Context                   context;
    private int                       screenWidth;
    public  OnPosterActionListener    listener;
    /**
     * Public and set by the constructor; refreshLicense updates it and rebinds every row only when
     * the check result changes.
     */
    public  boolean licensed;
    public PosterAdapter(Context context, List<PosterBean> posters) {
        this.context = context;
        this.posters = posters;
        this.screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        this.licensed = LicenseChecker.check(context, "YOUR_APP_ID",
                "YOUR_APP_KEY");
    }
    public final void refreshLicense() {
        boolean check = LicenseChecker.check(context, "YOUR_APP_ID", "YOUR_APP_KEY");
        if (licensed != check) {
            licensed = check;
            notifyDataSetChanged();
        }
    }
    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.bq, parent, false);
        return new PosterViewHolder(view);
    }
    @Override public void onBindViewHolder(RecyclerView.ViewHolder v_holder,
                                            int position) {
        // An out-of-range position or a null entry returns early, leaving the holder with whatever
        // it showed before.
        if (posters == null || posters.size() <= position) { return; }
        final PosterBean poster = posters.get(position);
        if (poster == null) { return; }
        // The aspect ratio is height over width and stays 1 when either side is not positive or
        // reading them throws.
        float rate = 1f;
        try {
            float width = poster.getWidth();
            float height = poster.getHeight();
            if (width > 0 && height > 0) {
                rate = height / width;
            }
        } catch (Exception e) {
            e.printStackTrace();
            rate = 1f;
        }
        // Example: a 1080px screen at density 3 gives space 15 and w = 525; a 600x900 poster has
        // rate 1.5, so h = (int)787.5 - 15 = 772.
        int space = DensityUtils.dpToPx(context, 5f);
        final int w = this.screenWidth / 2 - space;
        final int h = (int) (w * rate) - space;
        final PosterViewHolder holder = (PosterViewHolder) v_holder;
        // 1. 设置各层的宽高
        StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) holder.container.getLayoutParams();
        lp.width = w;
        lp.height = h;
        holder.container.setLayoutParams(lp);
        android.widget.FrameLayout.LayoutParams lp_cover =
                (android.widget.FrameLayout.LayoutParams) holder.lockLayer.getLayoutParams();
        lp_cover.width = w;
        lp_cover.height = h;
        holder.lockLayer.setLayoutParams(lp_cover);

        FrameLayout.LayoutParams lp_btn = (FrameLayout.LayoutParams) holder.cover.getLayoutParams();
        lp_btn.width = w;
        lp_btn.height = h;
        holder.cover.setLayoutParams(lp_btn);
        // 2. 显示封面图
        String image = poster.getImage();
        // A null image starts no load. SOURCE caches only the downloaded original, and the
        // placeholder color fills the cell until the image arrives.
        if (image != null) {
            Glide.with(context)
                       .load(image)
                       .override(w, h)
                       .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                       .centerCrop()
                       .dontAnimate()
                       .placeholder(new ColorDrawable(0xFF262D41))
                       .into(holder.cover);
        }
        // 3. 如果没有下载完毕，则显示下载进度。
        int progress = poster.getProgress();
        // The status icon is hidden here only while a download is running and has reported
        // progress above 0.
        if (progress < 100) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(progress);
            if (poster.isDownloading() && progress > 0) {
                holder.statusIcon.setVisibility(View.GONE);
            } else {
                holder.statusIcon.setVisibility(View.VISIBLE);
            }
        } else {
            // 4. 下载完毕。
            holder.progressBar.setVisibility(View.GONE);
        }
        // 5. 如果没有在下载，则显示下载按钮。
        if (!poster.isDownloading()) {
            holder.progressBar.setVisibility(View.GONE);
            if (PosterAdapter2.isPosterReady(context, poster)) {
                // 已下载就隐藏
                holder.statusIcon.setVisibility(View.GONE);
            } else {
                // 未下载就显示
                holder.statusIcon.setVisibility(View.VISIBLE);
            }
        }
        // 6. 是否包含音乐
        String musicId = poster.getMusicId();
        String musicUrl = poster.getMusicUrl();
        String musicMd5 = poster.getMusicMd5();
        // The icon needs all three music fields to be non-empty; INVISIBLE keeps its space in the
        // layout.
        if (!TextUtils.isEmpty(musicId) && !TextUtils.isEmpty(musicUrl) &&
                !TextUtils.isEmpty(musicMd5)) {
            holder.musicIcon.setVisibility(View.VISIBLE);
        } else {
            holder.musicIcon.setVisibility(View.INVISIBLE);
        }
        // 7. 设置点击大图事件
        holder.cover.setOnClickListener(new View.OnClickListener() {
            @Override public final void onClick(View v) {
                if (listener != null) {
                    // Readiness is checked when clicked, so a download that finished after binding
                    // opens directly. A poster that is still downloading ignores the click.
                    if (PosterAdapter2.isPosterReady(context, poster)) {
                        listener.onPosterClick(poster);
                    } else {
                        if (!poster.isDownloading()) { listener.onPosterDownload(poster); }
                    }
                }
            }
        });
    }
    /**
     * Cancels any pending cover load so a late result cannot land in a view reused for another
     * poster.
     */
    @Override public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof PosterViewHolder) {
            Glide.clear(((PosterViewHolder) holder).cover);
        }
    }
    @Override public int getItemCount() { return posters == null ? 0 : posters.size(); }
    final class PosterViewHolder extends RecyclerView.ViewHolder {
        FrameLayout  container;
        FrameLayout  lockLayer;
        ImageView         cover;
        ImageView         statusIcon;
        ImageView         musicIcon;
        LoadingMask progressBar;
        PosterViewHolder(final View itemView) {
            super(itemView);
            container = (FrameLayout) itemView.findViewById(R.id.fi);
            lockLayer = (FrameLayout) itemView.findViewById(R.id.f_);
            cover = (ImageView) itemView.findViewById(R.id.eh);
            statusIcon = (ImageView) itemView.findViewById(R.id.e6);
            musicIcon = (ImageView) itemView.findViewById(R.id.ed);
            progressBar = (LoadingMask) itemView.findViewById(R.id.fy);
        }
    }
    /**
     * Exactly one of the two callbacks fires per click, and neither fires for a poster that is not
     * ready and is still downloading.
     */
    public interface OnPosterActionListener {
        /**
         * <p>海报项点击事件回调</p>
         *
         * @param poster 选中的海报
         */
        void onPosterClick(PosterBean poster);
        /**
         * <p>未下载海报点击事件回调</p>
         *
         * @param poster 被点击的海报
         */
        void onPosterDownload(PosterBean poster);
    }
}
