/*
 * Fills a three-column grid of square photo cells. computeLayout works out the cell size from the
 * display width once, at construction, and bindPhotoView sizes each image from that value. Photos
 * are loaded through Glide with a file-stream loader keyed by the file path. There is one item
 * type, 0, and position 0 always shows a fixed drawable instead of a photo.
 */
package com.belribex.anycam;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;
import com.cameras.livephoto.R;
import com.belribex.commons.entity.Photo;

public final class PhotoGridAdapter extends BaseMultiTypeAdapter {
    private Context context;
    private int screenWidth;// 屏幕宽度
    private int screenHeight;// 屏幕高度
    private int padding;// 边距
    private int itemSize;// 单个项目宽高
    /**
     * Example: a display 1080px wide at density 3 gives padding (int)(13.5 + 0.5) = 14 and
     * itemSize (1080 - 28) / 3 = 350.
     */
    private void computeLayout() {
        WindowManager wm = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        screenWidth = wm.getDefaultDisplay().getWidth();
        screenHeight = wm.getDefaultDisplay().getHeight();
        padding = dpToPx(context);
        itemSize = (wm.getDefaultDisplay().getWidth() - (padding << 1)) / 3;
    }
    /**
     * Converts a fixed 4.5dp to pixels, rounding to the nearest pixel by adding 0.5 before
     * truncating.
     */
    private static int dpToPx(Context context) {
        return (int) (4.5f * context.getResources().getDisplayMetrics().density + 0.5f);
    }
    public PhotoGridAdapter(Context context) {
        super(context);
        this.context = context;
        computeLayout();
    }
    @Override public final ItemType[] createItemTypes() {
        return new ItemType[] { new ItemType(0, R.layout.cf) };
    }
    @Override public final void bindItem(int index, View view, int type, Object data) {
        bindPhotoView(index, view, type, (Photo) data);
    }
    private void bindPhotoView(int index, View photoView, int type, Photo photo) {
        if (type == 0) {
            ImageView imageView = ViewFinder.find(photoView, R.id.d9);
            // Removes the padding from both sides of the cell: with the numbers above, 350 - 28 =
            // 322px.
            int size = itemSize - (padding << 1);
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            params.width = size;
            params.height = size;
            imageView.setLayoutParams(params);
            // Position 0 ignores its Photo data entirely.
            if (index == 0) {
                // 空项目
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setImageResource(R.drawable.dw);
            } else {
                // Using the path as the signature keys the cache entries by file, and
                // DiskCacheStrategy.ALL keeps both the source data and the cropped result.
                Glide.with(context)
                        .using(new FileStreamLoaderFactory())
                        .load(new FileModel(photo.getPath()))
                        .signature(new StringSignature(photo.getPath()))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .skipMemoryCache(false)
                        .dontAnimate()
                        .centerCrop()
                        .into(imageView);
            }
        }
    }
    /**
     * Every position returns type 0, the only type declared in createItemTypes.
     */
    @Override public final int getItemType(int index) { return 0; }
}
