/*
 * Builds and edits a poster on a ConstraintLayout canvas. After the first layout pass it sizes the
 * canvas to the photo or template ratio, then loads one of three template types picked by the
 * character after the last slash of the template path. Types 1 and 3 show the photo as one clipped
 * base layer; type 2 parses a JSON chunk into background, clipped shapes, still and frame-animated
 * images, text and a watermark. PathLayer and ImageLayer views sit in pathViews and imageViews and
 * are reused by index across templates. A child StickerTemplateFragment drives the selection
 * handles and alpha panel, and exportVideo records the capture layer to video.
 */
package com.belribex.anycam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.graphics.PathParser;
import android.text.TextUtils;
import android.transition.AutoTransition;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cameras.livephoto.R;
import com.belribex.anycam.entity.AnimationBean;
import com.belribex.anycam.entity.Poster;
import com.belribex.anycam.entity.PosterBean;
import com.belribex.entity.FilterData;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PosterFragment extends BaseFragment {
    private static final String TAG = "aoe";

    /**
     * Size of the area the canvas is fitted into, measured in the first global layout pass; every
     * fit method centres the canvas inside this box, and both stay 0 until that pass runs.
     */
    private int canvasWidth;
    private int viewHeight;
    private ConstraintLayout canvasLayout;
    /**
     * Set from the "img" argument; posterPath gets the same value and is the file decoded as the
     * photo. onResume checks both, plus templatePath, still exist.
     */
    private String imagePath;
    private ImageView centerImageView;
    /**
     * Every bitmap handed to a base or shape layer is appended here; resetViews empties it before
     * a new template.
     */
    private List<Bitmap> bitmaps;
    private String currentPath;
    /**
     * Photo decoded from posterPath. loadBackgroundAsync and addShapes decode only while it is
     * null, so it is decoded once and kept across template switches; it also seeds the
     * FilterProcessor and is what setFilter(null) restores.
     */
    private Bitmap mainBitmap = null;
    /**
     * Decoded from templatePath for shapes that are not editable. The two blurred fields cache
     * blurred copies of the main and alt bitmaps, each made once with the first blur radius met.
     */
    private Bitmap altBitmap = null;
    private Bitmap mainBlurredBitmap = null;
    private Bitmap altBlurredBitmap = null;
    /**
     * Mirror of canvasLayout's constraints. It is re-cloned after each view is added so a later
     * applyTo keeps that view, and it is edited to move or resize reused path layers.
     */
    private ConstraintSet constraintSetHelper;
    /**
     * Parallel to imageViews: entry i here is the PathLayer clip for shape i, and entry i of
     * imageViews is the ImageLayer photo inside it. Both lists survive resetViews and are reused
     * by index.
     */
    private List<View> pathViews;
    private List<View> imageViews;
    private String posterPath;
    private ImageView topImageView;
    private String pendingPath = null;
    private String pendingFilePath = null;
    private Poster poster = null;
    /**
     * Single character taken right after the last slash of the template path; "1", "2" or "3"
     * choose the loader in loadPoster and the duration rule in calcDuration.
     */
    private String posterType = null;
    private FilterProcessor filterProcessor;
    private FilterData filterData = null;
    /**
     * Set by addShapes once any non-perspective shape is not editable, and left true for the rest
     * of that pass.
     */
    private boolean useAltSource = false;
    /**
     * Id parsed from the current template path; frame animations read off the UI thread are added
     * only while their id still equals this value.
     */
    private int templateId = 0;
    private MainHandler handler;

    /**
     * Raw bytes of each still image, keyed by the ImageView that shows them; loadJsonPoster drops
     * the map and addStaticImage builds a new one.
     */
    private HashMap<ImageView, byte[]> imageBytes;
    private TextLayer textLayer;
    private PosterBean posterBean;
    VideoSavedListener saveListener;
    PosterChangeListener posterListener;
    private FrameVideoRecorder videoRecorder;
    private FrameLayout captureLayer;
    /**
     * Background of the last applyBackground: the colours (one entry for a flat fill), the
     * gradient style 1 to 3 or 0, and the radial radius.
     */
    private int[] gradientColors;
    private int colorStyle;
    private float gradientRadius;
    private String templatePath;
    /**
     * Pixels per template unit for the current type 2 poster, as returned by computeFitScale.
     */
    private float scaleFactor = 1.0f;

    /**
     * Frame data of animated images keyed by templateId_image_dataId. sizeOf counts each entry as
     * 1, so with a maximum of 5 the cache holds at most five beans and evicts the least recently
     * used. All access goes through the synchronized helpers because worker threads write it.
     */
    private LruCache<String, Poster.PosterImageBean> imageCache = new LruCache<String, Poster.PosterImageBean>(5) {
        @Override
        protected final void entryRemoved(boolean evicted, String key, Poster.PosterImageBean oldValue, Poster.PosterImageBean newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
        }

        @Override
        protected final int sizeOf(String key, Poster.PosterImageBean value) {
            return 1;
        }
    };
    private StickerTemplateFragment stickerManager;
    private FrameLayout controlLayer;
    private RelativeLayout buttonLayout;
    private AnimationCover selectedSticker;
    private ImageView deleteButton;
    private ImageView editButton;
    private ImageView mirrorButton;
    private ImageView moveButton;
    private View borderTop;
    private View borderRight;
    private View borderBottom;
    private View borderLeft;
    private int handleMargin; // padding in pixels between sticker and handles
    private LinearLayout editPanel;
    private TextView titleView;
    private ImageView applyButton;
    private ImageView cancelButton;
    private ImageView lightColorButton;
    private ImageView darkColorButton;
    private SeekBar alphaSeekBar;
    /**
     * 195 dp in pixels; subtracted from screenHeight to give areaHeight, the room left above the
     * edit panel.
     */
    private int panelWidth = 0;
    private AnimationCover editingSticker;
    private PosterEditListener posterEditListener;
    // area available for the sticker handles: screen width, and screen height minus the edit panel
    private double areaWidth = 0;
    private double areaHeight = 0;
    /**
     * Slider value for the sticker under edit, kept at 10 or more by AlphaSeekListener;
     * closeEditPanel writes it back into the sticker.
     */
    private int alphaValue = 100;
    private boolean licensed = false;

    /**
     * Both values are read back only in the first global layout pass of initData; the bean travels
     * as a Parcelable in the arguments.
     */
    public static PosterFragment newInstance(String imagePath, PosterBean posterBean) {
        PosterFragment fragment = new PosterFragment();
        Bundle args = new Bundle();
        args.putString("img", imagePath);
        args.putParcelable("data", posterBean);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * handleClick must run before initData: it creates canvasLayout and finds the edit panel
     * buttons that initData, through initControlBounds and initEditDefaults, uses.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.bd, container, false);
        handleClick(rootView);
        initData();
        return rootView;
    }

    /**
     * Restarts the filter processor paused in onPause, then runs handleMissingFile for each of the
     * three paths that is set but fails ImageUtils.checkPicPath, so it can run up to three times
     * in one resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (filterProcessor != null) {
            filterProcessor.start();
        }
        if (imagePath != null && !ImageUtils.checkPicPath(getActivity(), imagePath, false)) {
            handleMissingFile();
        }
        if (posterPath != null && !ImageUtils.checkPicPath(getActivity(), posterPath, false)) {
            handleMissingFile();
        }
        if (templatePath != null && !ImageUtils.checkPicPath(getActivity(), templatePath, false)) {
            handleMissingFile();
        }
    }

    /**
     * The processor is paused before the fragment itself pauses and resumed in onResume.
     */
    @Override
    public void onPause() {
        if (filterProcessor != null) {
            filterProcessor.pause();
        }
        super.onPause();
    }

    /**
     * Releases the filter processor; a new one is made only by initFilter.
     */
    @Override
    public final void onDestroy() {
        if (filterProcessor != null) {
            filterProcessor.release();
        }
        super.onDestroy();
    }

    /**
     * Drops cached animation frames; they are read from the template again the next time that
     * image is shown.
     */
    @Override
    public final void onLowMemory() {
        super.onLowMemory();
        clearImageCache();
    }

    /**
     * Creates the centre image with a fresh id and adds it to the canvas before the ConstraintSet
     * is cloned, so the set already holds it; then builds the sticker handles and edit panel.
     */
    @Override
    protected final void handleClick(View rootView) {
        captureLayer = (FrameLayout) rootView.findViewById(R.id.fi);
        canvasLayout = (ConstraintLayout) rootView.findViewById(R.id.fg);
        centerImageView = new ImageView(getActivity());
        centerImageView.setId(SequenceIds.nextId());
        // -1 is MATCH_PARENT, so the centre image fills the canvas on both axes.
        ConstraintLayout.LayoutParams centerParams = new ConstraintLayout.LayoutParams(-1, -1);
        canvasLayout.addView(centerImageView, centerParams);
        constraintSetHelper = new ConstraintSet();
        constraintSetHelper.clone(canvasLayout);
        initStickerControls(rootView);
        // Any ACTION_DOWN that reaches the canvas itself deselects the sticker; returning false
        // leaves the touch unconsumed.
        canvasLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    deselectSticker();
                }
                return false;
            }
        });
    }

    /**
     * Makes the sticker folder, ignoring failures, attaches the sticker fragment, then waits for
     * the first layout pass because the canvas size is 0 before it.
     */
    @Override
    protected final void initData() {
        final String stickerDir = AppDirectories.getRootDir(getActivity()).getAbsolutePath() + "/sticker";
        try {
            FileUtils.prepareDirectory(stickerDir);
        } catch (IOException e) {
        }
        initStickerManager();
        pathViews = new ArrayList<>();
        imageViews = new ArrayList<>();
        canvasLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once so the setup runs only on the first layout pass; later passes
                // would load the poster again.
                canvasLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                canvasWidth = canvasLayout.getWidth();
                viewHeight = canvasLayout.getHeight();
                Bundle args = getArguments();
                // Without arguments only the photo is fitted and loaded, from posterPath as it
                // stands.
                if (args == null) {
                    loadBackground(fitFromBitmap());
                    return;
                }
                imagePath = args.getString("img");
                posterPath = imagePath;
                posterBean = args.getParcelable("data");
                // With both a photo and a bean, the template is resolved and loaded after 500 ms
                // on the main looper; otherwise only the photo is shown.
                if (!TextUtils.isEmpty(posterPath) && posterBean != null) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String path = resolveTemplatePath(posterBean);
                            currentPath = path;
                            loadPoster(path);
                        }
                    }, 500L);
                    return;
                }
                loadBackground(fitFromBitmap());
            }
        });
        // Runs after the listener is registered but before it fires, so the panel and handle
        // bounds exist before any poster loads.
        initControlBounds();
    }

    /**
     * Loads a template file. The id from parseIdFromPath must be non-zero or nothing changes, not
     * even the views. For a path like ".../2abc" the type is "2", typeIndex 1, so loadJsonPoster
     * runs; an unknown character loads nothing but still clears the canvas. A stored filter is
     * reapplied and the method returns there, so posterListener hears of the path only when no
     * filter is stored. A null path only sets currentPath to null.
     */
    public final void loadPoster(String jsonPath) {
        this.currentPath = jsonPath;
        if (jsonPath != null) {
            this.templateId = PosterAdapter2.parseIdFromPath(jsonPath);
            if (this.templateId == 0) {
                return;
            }
            resetViews();

            final int posterIndex = jsonPath.lastIndexOf("/");
            this.posterType = jsonPath.substring(posterIndex + 1, posterIndex + 2);
            new StringBuilder("typeString: ").append(this.posterType);

            final String posterType = this.posterType;
            int typeIndex;
            switch (posterType) {
                case "1":
                    typeIndex = 0;
                    break;
                case "2":
                    typeIndex = 1;
                    break;
                case "3":
                    typeIndex = 2;
                    break;
                default:
                    typeIndex = -1;
                    break;
            }
            switch (typeIndex) {
                case 0:
                    loadImagePoster();
                    break;
                case 1:
                    loadJsonPoster();
                    break;
                case 2:
                    loadVideoPoster();
                    break;
                default:
                    break;
            }
            if (this.filterData != null) {
                setFilter(this.filterData);
                return;
            }
            if (this.posterListener != null) {
                this.posterListener.onPathChanged(this.currentPath);
            }
        }
    }

    /**
     * Reloads only once a photo path is known; a null bean just clears the field.
     */
    public final void setPosterBean(PosterBean posterBean) {
        this.posterBean = posterBean;
        if (this.posterPath != null && this.posterBean != null) {
            this.currentPath = resolveTemplatePath(this.posterBean);
            loadPoster(this.currentPath);
        }
    }

    /**
     * Maps a bean to a local template by the last segment of its URL. An asset under "template/"
     * with that name wins and is also stored on the bean; otherwise the file of that name in the
     * cache folder is used only if its MD5 equals the bean's. Null comes back for a missing url or
     * md5, a URL whose last slash is its first or last character, or no match. For ".../x.dat" the
     * asset "template/x.dat" is tried first.
     */
    private String resolveTemplatePath(final PosterBean posterBean) {
        String url = posterBean.getUrl();
        String md5 = posterBean.getMd5();
        if (url != null && md5 != null) {
            int slashIdx = url.lastIndexOf("/");
            if (slashIdx > 0 && slashIdx < url.length() - 1) {
                slashIdx += 1;
                String fileName = url.substring(slashIdx, url.length());
                try {
                    String[] list = getContext().getAssets().list("template");
                    if (list != null && list.length > 0) {
                        for (String anAssets : list) {
                            if (fileName.equals(anAssets)) {
                                String assetPath = "template/" + anAssets;
                                posterBean.setAssetsPath(assetPath);
                                return assetPath;
                            }
                        }
                    }
                } catch (Exception ignored) {
                }

                String templatePath = CacheFileUtils.getCacheDir(getActivity()).getAbsolutePath() + File.separator + fileName;
                File file = new File(templatePath);
                if (file.exists()) {
                    String fileMd5 = CryptoUtils.calculateMd5(file);
                    if (fileMd5 != null && fileMd5.equals(md5)) {
                        return templatePath;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Clears the canvas for a new template but keeps PathLayers, whose ImageLayers and photo are
     * reused by index. Children are copied to a list first because removing while walking by index
     * would skip the view after each removed one.
     */
    private void resetViews() {
        deselectSticker();
        if (stickerManager != null) {
            stickerManager.clearStickers();
        }
        if (bitmaps != null) {
            bitmaps.clear();
        }
        if (imageBytes != null) {
            imageBytes.clear();
        }
        canvasLayout.removeView(textLayer);
        textLayer = null;
        canvasLayout.removeView(topImageView);
        topImageView = null;
        List<View> layerList = new ArrayList<>();
        for (int i = 0; i < canvasLayout.getChildCount(); i++) {
            layerList.add(canvasLayout.getChildAt(i));
        }
        for (int i = 0; i < layerList.size(); i++) {
            View child = layerList.get(i);
            if (child != null && !(child instanceof PathLayer)) {
                canvasLayout.removeView(child);
            }
        }
        // The centre image is removed by the loop above and put back here at full size, with its
        // background cleared.
        if (centerImageView.getParent() == null) {
            ConstraintLayout.LayoutParams centerParams = new ConstraintLayout.LayoutParams(-1, -1);
            canvasLayout.addView(centerImageView, centerParams);
        }
        centerImageView.setBackgroundResource(0);
    }

    /**
     * The ratio from a fit method also fixes the height of the base clip path in addBaseLayer.
     */
    private void loadBackground(final float scaleFactor) {
        loadBackgroundAsync(scaleFactor, posterPath);
    }

    /**
     * Type 1: canvas ratio from the template name, then the path and its second
     * underscore-separated field, or null when there is none, go to
     * StickerBroadcast.sendTemplateBroadcast.
     */
    private void loadImagePoster() {
        loadBackground(fitFromName());
        String posterId = null;
        try {
            posterId = currentPath.split("_")[1];
        } catch (Exception ignored) {
        }
        StickerBroadcast.sendTemplateBroadcast(getActivity(), currentPath, posterId);
    }

    /**
     * Resizes and centres the canvas to the ratio in the third underscore-separated field of the
     * path, 1 if that cannot be parsed. Ratios of 1 or more fill the width, smaller ones the
     * height: in a 1080 by 1600 area, 1.5 gives 1080 by 720 with a top margin of 440, and 0.5
     * gives 800 by 1600 with a left margin of 140. Returns the ratio.
     */
    private float fitFromName() {
        float ratio = 1.0f;
        try {
            ratio = Float.parseFloat(this.currentPath.split("_")[2]);
        } catch (Exception ignored) {
        }
        float exactWidth;
        float exactHeight;
        if (ratio >= 1.0f) {
            exactWidth = canvasWidth;
            exactHeight = canvasWidth / ratio;
        } else {
            exactHeight = viewHeight;
            exactWidth = exactHeight * ratio;
        }
        float leftMargin = (canvasWidth - exactWidth) / 2.0f;
        float topMargin = (viewHeight - exactHeight) / 2.0f;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) canvasLayout.getLayoutParams();
        lp.width = (int) exactWidth;
        lp.height = (int) exactHeight;
        lp.leftMargin = (int) leftMargin;
        lp.topMargin = (int) topMargin;
        canvasLayout.setLayoutParams(lp);
        return ratio;
    }

    /**
     * Same fit, but the ratio is width over height read from the photo header alone
     * (inJustDecodeBounds), so no pixels are decoded. A 4000 by 3000 photo in a 1080 by 1600 area
     * gives ratio 1.333, a 1080 by 810 canvas and a top margin of 395.
     */
    private float fitFromBitmap() {
        float ratio = 1.0f;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(this.posterPath, opts);
            ratio = ((float) opts.outWidth) / opts.outHeight;
        } catch (Exception ignored) {
        }
        float width;
        float height;
        if (ratio >= 1.0f) {
            width = canvasWidth;
            height = ((float) canvasWidth) / ratio;
        } else {
            height = viewHeight;
            width = height * ratio;
        }
        float leftMargin = (canvasWidth - width) / 2.0f;
        float topMargin = (viewHeight - height) / 2.0f;
        FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams) canvasLayout.getLayoutParams();
        fl.width = (int) width;
        fl.height = (int) height;
        fl.leftMargin = (int) leftMargin;
        fl.topMargin = (int) topMargin;
        canvasLayout.setLayoutParams(fl);
        return ratio;
    }

    /**
     * Reuses mainBitmap when it exists, adding the layer at once on the calling thread. Otherwise
     * the photo is decoded and the filter built on a worker thread, and the layer is added on the
     * UI thread unless the activity is gone or finishing.
     */
    private void loadBackgroundAsync(final float viewScale, final String path) {
        if (mainBitmap != null) {
            addBaseLayer(viewScale);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                mainBitmap = decodeTemplateBitmap(path);
                initFilter(mainBitmap);
                // Without an activity there is no UI thread left to hand the layer to.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null
                                || getActivity().isFinishing()) {
                            return;
                        }
                        addBaseLayer(viewScale);
                    }
                });
            }
        }).start();
    }

    /**
     * Targets the smaller side capped at 1440, and decodeScaled then divides the larger side by
     * it. For 4000 by 3000: limit 3000, target 1440, sample size (int)(4000 / 1440) = 2, so a 2000
     * by 1500 bitmap.
     */
    private static Bitmap decodeTemplateBitmap(String path) {
        List<Integer> size = BitmapLoader.getImageSize(path);
        int width = size.get(0);
        float limit = size.get(0) > size.get(1) ? size.get(1) : width;
        float targetSize = limit >= 1440.0f ? 1440.0f : limit;
        return decodeScaled(path, null, targetSize);
    }

    /**
     * Shows the photo as one full-canvas clip for types 1 and 3. The first ImageLayer and
     * PathLayer are reused when present, else created; a new ImageLayer deselects stickers when
     * touched and is stored in imageViews. The bitmap is appended to bitmaps on every call.
     */
    private void addBaseLayer(float viewScale) {
        int imgCount = pathViews != null ? pathViews.size() : 0;
        ImageLayer existingImgLayer = imageViews != null && imageViews.size() > 0 ? (ImageLayer) imageViews.get(0) : null;
        if (existingImgLayer == null) {
            existingImgLayer = new ImageLayer(getActivity());
            existingImgLayer.setMotionEventListener(new ImageLayer.OnMotionEventListener() {
                @Override
                public void onMotionEvent() {
                    deselectSticker();
                }
            });
            imageViews.add(existingImgLayer);
        }
        existingImgLayer.setVisibility(View.VISIBLE);
        existingImgLayer.setScaleType(ImageView.ScaleType.MATRIX);
        // Fully transparent background, so only the bitmap shows inside the clip.
        existingImgLayer.setBackgroundColor(Color.parseColor("#00ffffff"));
        existingImgLayer.setNeedBitmapTrans(true);
        existingImgLayer.setEditable(true);
        String imgPath = posterPath;
        if (imgPath != null) {
            Bitmap bmp = mainBitmap;
            existingImgLayer.setBitmapBlurType(0);
            if (bitmaps == null) {
                bitmaps = new ArrayList<>();
            }
            bitmaps.add(bmp);
            existingImgLayer.setTag(imgPath);
            if (bmp != null) {
                // A layer not yet attached takes the bitmap with setBitmap; one already in a path
                // layer gets setInitLayout(true) and updateBitmap instead.
                if (existingImgLayer.getParent() == null) {
                    existingImgLayer.setBitmap(bmp);
                } else {
                    existingImgLayer.setInitLayout(true);
                    existingImgLayer.updateBitmap(bmp);
                }
                // setRect gets the layer's current width and height twice; both are 0 if it has
                // not been laid out yet.
                int w = existingImgLayer.getWidth();
                int h = existingImgLayer.getHeight();
                existingImgLayer.setRect(w, h, w, h);
            }
        }
        PathLayer existingPathLayer = null;
        if (pathViews != null && pathViews.size() > 0) {
            existingPathLayer = (PathLayer) pathViews.get(0);
        }
        if (existingPathLayer == null) {
            existingPathLayer = new PathLayer(getActivity());
            existingPathLayer.setId(SequenceIds.nextId());
            pathViews.add(existingPathLayer);
        }
        // rectangle path 800 units wide with the image's aspect ratio
        float canvasH = 800.0f / viewScale;
        // For viewScale 1.333 the path is 800 by 600; the SVG string is also kept as the path
        // layer's tag.
        String rightEdge = " L800.0 " + canvasH;
        String leftEdge = " L0.000000 " + canvasH;
        String svgPath = "M0.000000 0.000000 L800.0 0.000000" + rightEdge + leftEdge + " L0.000000 0.000000 Z M0.000000 0.000000 ";
        Path path = PathParser.createPathFromPathData(svgPath);
        existingPathLayer.setPerspective(false);
        existingPathLayer.setPath(path);
        existingPathLayer.setTag(svgPath);
        // The photo goes under the path layer only once; any other child, such as a colour overlay
        // left from a type 2 shape, is stripped so only the photo shows.
        if (existingImgLayer.getParent() == null) {
            existingPathLayer.addView(existingImgLayer, new ViewGroup.LayoutParams(-1, -1));
        }
        for (int i = 0; i < existingPathLayer.getChildCount(); i++) {
            View child = existingPathLayer.getChildAt(i);
            if (child != null && !(child instanceof ImageView)) {
                existingPathLayer.removeView(child);
            }
        }
        // Same size the fit methods gave the canvas, so the clip covers it completely.
        float layerWidth;
        float layerHeight;
        if (viewScale >= 1.0f) {
            layerWidth = canvasWidth;
            layerHeight = canvasWidth / viewScale;
        } else {
            layerHeight = viewHeight;
            layerWidth = layerHeight * viewScale;
        }
        // A new path layer is pinned to the canvas top-left and the ConstraintSet is re-cloned to
        // include it; a reused one is brought to the front and moved there with a 200 ms
        // AutoTransition through the ConstraintSet.
        if (existingPathLayer.getParent() == null) {
            ConstraintLayout.LayoutParams pathLayerParams = new ConstraintLayout.LayoutParams((int) layerWidth, (int) layerHeight);
            pathLayerParams.leftToLeft = canvasLayout.getId();
            pathLayerParams.topToTop = canvasLayout.getId();
            pathLayerParams.leftMargin = 0;
            pathLayerParams.topMargin = 0;
            canvasLayout.addView(existingPathLayer, pathLayerParams);
            constraintSetHelper.clone(canvasLayout);
        } else {
            existingPathLayer.bringToFront();
            Transition transition = new AutoTransition();
            transition.setDuration(200L);
            TransitionManager.beginDelayedTransition(canvasLayout, transition);
            constraintSetHelper.constrainWidth(existingPathLayer.getId(), (int) layerWidth);
            constraintSetHelper.constrainHeight(existingPathLayer.getId(), (int) layerHeight);
            constraintSetHelper.connect(existingPathLayer.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
            constraintSetHelper.connect(existingPathLayer.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
            constraintSetHelper.applyTo(canvasLayout);
        }
        // Only the first path layer shows the base image; any further shape layers are removed
        // from the canvas and from pathViews, and let go of their photo layers, which later shapes
        // reuse by index.
        if (imgCount > 1 && pathViews != null && pathViews.size() >= imgCount) {
            for (int i = 1; i < imgCount; i++) {
                View removeImg = pathViews.get(i);
                canvasLayout.removeView(removeImg);
                ((ViewGroup) removeImg).removeAllViews();
            }
            // Clearing the subList view removes indices 1 to imgCount - 1 from pathViews itself;
            // with imgCount 3 that is entries 1 and 2.
            pathViews.subList(1, imgCount).clear();
            constraintSetHelper.applyTo(canvasLayout);
        }
    }

    /**
     * Type 3: ratio from the photo header, then the path and its second underscore-separated field
     * go to StickerBroadcast.sendStickerBroadcast.
     */
    private void loadVideoPoster() {
        loadBackground(fitFromBitmap());
        String posterId = null;
        try {
            posterId = currentPath.split("_")[1];
        } catch (Exception ignored) {
        }
        StickerBroadcast.sendStickerBroadcast(getActivity(), currentPath, posterId);
    }

    /**
     * Type 2: reads a chunk from the template through WfParser, turns it into text with the
     * platform charset and parses it with Gson. Parts are added in drawing order, so later ones
     * lie above earlier ones: background, shapes, images, text, watermark. An IOException from any
     * step skips the rest.
     */
    private void loadJsonPoster() {
        // Dropped so addStaticImage starts a fresh map for this template.
        imageBytes = null;
        try {
            WfParser.Chunk metaChunk = WfParser.findChunk(getActivity(), this.currentPath, 1, 1);
            if (metaChunk != null) {
                byte[] decrypted = metaChunk.data;
                if (decrypted != null) {
                    // An empty watermark array becomes an empty object so it maps onto the
                    // watermark bean, and a "0" is put before each color_style value: "" becomes
                    // "0" and "2" becomes "02", which still parses as 2.
                    String jsonStr = new String(decrypted).replace("poster_watermark\":[]", "poster_watermark\":{}")
                            .replace("color_style\":\"", "color_style\":\"0");
                    Poster parsed = new Gson().fromJson(jsonStr, Poster.class);
                    this.poster = parsed;
                    if (parsed != null) {
                        float scaleFactor = computeFitScale(parsed);
                        this.scaleFactor = scaleFactor;
                        applyBackground(parsed);
                        addShapes(parsed, scaleFactor);
                        addImages(parsed, scaleFactor);
                        addTextLayers(parsed, scaleFactor);
                        addWatermark(parsed, scaleFactor);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fits the template canvas into the measured area, centres it, and returns the smaller of the
     * two axis scales, which maps template units to pixels. The local canvasWidth and canvasHeight
     * are the template's. For 800 by 1200 in 1080 by 1600: scales 1.35 and 1.333, so the height
     * fits, the width is (int)(1600 / 1.5) = 1066, the left margin 7 and the result 1.333.
     */
    private float computeFitScale(Poster p) {
        float canvasWidth = p.getCanvas_width();
        float canvasHeight = p.getCanvas_height();
        float ratio = canvasHeight / canvasWidth;
        float widthScale = this.canvasWidth / canvasWidth;
        float heightScale = this.viewHeight / canvasHeight;
        float fitWidth;
        float fitHeight;
        if (widthScale < heightScale) {
            fitWidth = this.canvasWidth;
            fitHeight = (int) (ratio * fitWidth);
        } else {
            fitHeight = this.viewHeight;
            widthScale = heightScale;
            fitWidth = (int) (fitHeight / ratio);
        }
        float leftMargin = (this.canvasWidth - fitWidth) / 2.0f;
        float topMargin = (this.viewHeight - fitHeight) / 2.0f;
        FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams) this.canvasLayout.getLayoutParams();
        fl.width = (int) fitWidth;
        fl.height = (int) fitHeight;
        fl.leftMargin = (int) leftMargin;
        fl.topMargin = (int) topMargin;
        this.canvasLayout.setLayoutParams(fl);
        return widthScale;
    }

    /**
     * Resets the stored background, then paints the canvas from background_color. One colour is a
     * flat fill. An empty or missing list leaves the previous background on the canvas. A colour
     * string Color.parseColor cannot read throws out of the method.
     */
    private void applyBackground(Poster p) {
        this.gradientColors = null;
        this.colorStyle = 0;
        this.gradientRadius = 0.0f;
        List<String> colors = p.getBackground_color();
        if (colors != null && colors.size() > 0) {
            // Two or more colours form a gradient by color_style: 1 left to right, 2 top to
            // bottom, 3 radial; any other style paints the first colour flat and stores style 0.
            if (colors.size() >= 2) {
                int[] gradColors = new int[colors.size()];
                for (int j = 0; j < colors.size(); j++) {
                    gradColors[j] = Color.parseColor(colors.get(j));
                }
                this.gradientColors = gradColors;
                int style = p.getColor_style();
                this.colorStyle = style;
                float radius;
                if (style == 1) {
                    GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradColors);
                    this.canvasLayout.setBackgroundDrawable(gradientDrawable);
                    return;
                } else if (style == 2) {
                    GradientDrawable gradientDrawable2 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradColors);
                    this.canvasLayout.setBackgroundDrawable(gradientDrawable2);
                    return;
                } else if (style == 3) {
                    // The radial radius is half the larger side of the area, so 800 for a 1080 by
                    // 1600 area.
                    if (this.viewHeight > this.canvasWidth) {
                        radius = (float) (this.viewHeight / 2);
                    } else {
                        radius = (float) (this.canvasWidth / 2);
                    }
                    this.gradientRadius = radius;
                    GradientDrawable gradientDrawable3 = new GradientDrawable(GradientDrawable.Orientation.TL_BR, gradColors);
                    gradientDrawable3.setGradientType(GradientDrawable.RADIAL_GRADIENT);
                    gradientDrawable3.setGradientRadius(radius);
                    this.canvasLayout.setBackgroundDrawable(gradientDrawable3);
                    return;
                } else {
                    this.canvasLayout.setBackgroundColor(gradColors[0]);
                    this.colorStyle = 0;
                    return;
                }
            }
            String bgColor = colors.get(0);
            if (bgColor != null) {
                this.canvasLayout.setBackgroundColor(Color.parseColor(bgColor));
                this.gradientColors = new int[]{Color.parseColor(bgColor)};
            }
        }
    }

    /**
     * Lays out each shape with two points and an SVG path as a PathLayer clipping an ImageLayer,
     * reusing both by shape index. point0 scaled gives the top-left margins, point1 minus point0
     * the size: (100, 200) to (500, 600) at scale 2 gives margins 200 and 400 and an 800 by 800
     * box. Shapes skipped for missing data are not counted in shapeCounter.
     */
    private void addShapes(Poster poster, float scale) {
        this.useAltSource = false;
        List<Poster.PosterShapesBean> shapes = poster.getPoster_shapes();
        if (shapes != null && shapes.size() > 0) {
            int numberOfShapes;
            if (this.pathViews != null) {
                numberOfShapes = this.pathViews.size();
            } else {
                numberOfShapes = 0;
            }
            int shapeCounter = 0;
            for (int index = 0; index < shapes.size(); index++) {
                Poster.PosterShapesBean bean = shapes.get(index);
                if (bean != null) {
                    List<Poster.PosterShapesBean.PointsBean> points = bean.getPoints();
                    if (points != null && points.size() >= 2) {
                        Poster.PosterShapesBean.PointsBean point0 = points.get(0);
                        Poster.PosterShapesBean.PointsBean point1 = points.get(1);
                        if (point0 != null && point1 != null) {
                            String svgData = bean.getSvg();
                            if (svgData != null) {
                                Path parsedPath = PathParser.createPathFromPathData(svgData);
                                int scaledPoint0X = (int) (point0.getX() * scale);
                                int scaledPoint0Y = (int) (point0.getY() * scale);
                                int scaledPoint1X = (int) (point1.getX() * scale);
                                int scaledPoint1Y = (int) (point1.getY() * scale);
                                int shapeWidth = scaledPoint1X - scaledPoint0X;
                                int shapeHeight = scaledPoint1Y - scaledPoint0Y;
                                ImageLayer existingShapeImageLayer = null;
                                if (imageViews != null && imageViews.size() > index) {
                                    existingShapeImageLayer = (ImageLayer) imageViews.get(index);
                                }
                                if (existingShapeImageLayer == null) {
                                    existingShapeImageLayer = new ImageLayer(getActivity());
                                    existingShapeImageLayer.setMotionEventListener(new ImageLayer.OnMotionEventListener() {
                                        @Override
                                        public void onMotionEvent() {
                                            deselectSticker();
                                        }
                                    });
                                    imageViews.add(existingShapeImageLayer);
                                }
                                existingShapeImageLayer.setVisibility(View.VISIBLE);
                                existingShapeImageLayer.setScaleType(ImageView.ScaleType.MATRIX);
                                existingShapeImageLayer.setBackgroundColor(Color.parseColor("#00ffffff"));
                                existingShapeImageLayer.setNeedBitmapTrans(true);
                                // Perspective shapes and shapes not marked editable cannot be
                                // moved by the user.
                                existingShapeImageLayer.setEditable(bean.isEditable() && !bean.isPerspective());
                                // Perspective shapes get no photo. Fixed shapes use templatePath
                                // when set, else posterPath; editable ones always use posterPath.
                                String shapeBitmapPath = null;
                                if (!bean.isPerspective()) {
                                    if (!bean.isEditable()) {
                                        this.useAltSource = true;
                                        if (this.templatePath == null) {
                                            shapeBitmapPath = this.posterPath;
                                        } else {
                                            shapeBitmapPath = this.templatePath;
                                        }
                                    } else {
                                        shapeBitmapPath = this.posterPath;
                                    }
                                }
                                if (shapeBitmapPath != null && !bean.isPerspective()) {
                                    boolean isBlurred = bean.isBlur();
                                    int blurValue = bean.getBlur_radius();
                                    Bitmap activeShapeBitmap;
                                    // The main photo is used unless the alt source is active and
                                    // this shape's path is templatePath. Each branch decodes its
                                    // bitmap once with half the canvas width as target, and blurs
                                    // it once with the radius of the first blurred shape; later
                                    // shapes reuse that copy whatever their own radius.
                                    if (!this.useAltSource || this.templatePath == null || !shapeBitmapPath.equals(this.templatePath)) {
                                        if (this.mainBitmap == null) {
                                            this.mainBitmap = decodeScaled(shapeBitmapPath, null, ((float) this.canvasWidth) / 2.0f);
                                            // Only the main photo feeds the filter processor.
                                            initFilter(this.mainBitmap);
                                        }
                                        if (!isBlurred || blurValue <= 0) {
                                            activeShapeBitmap = this.mainBitmap;
                                            existingShapeImageLayer.setBitmapBlurType(0);
                                        } else {
                                            if (this.mainBlurredBitmap == null) {
                                                this.mainBlurredBitmap = BitmapBlur.blur(getActivity(), this.mainBitmap, blurValue, computeBitmapScale(this.mainBitmap));
                                            }
                                            activeShapeBitmap = this.mainBlurredBitmap;
                                            existingShapeImageLayer.setBitmapBlurType(1);
                                        }
                                    } else {
                                        if (this.altBitmap == null) {
                                            this.altBitmap = decodeScaled(shapeBitmapPath, null, ((float) this.canvasWidth) / 2.0f);
                                        }
                                        if (!isBlurred || blurValue <= 0) {
                                            activeShapeBitmap = this.altBitmap;
                                            existingShapeImageLayer.setBitmapBlurType(0);
                                        } else {
                                            if (this.altBlurredBitmap == null) {
                                                this.altBlurredBitmap = BitmapBlur.blur(getActivity(), this.altBitmap, blurValue, computeBitmapScale(this.altBitmap));
                                            }
                                            activeShapeBitmap = this.altBlurredBitmap;
                                            existingShapeImageLayer.setBitmapBlurType(2);
                                        }
                                    }
                                    if (this.bitmaps == null) {
                                        this.bitmaps = new ArrayList<>();
                                    }
                                    // Every shape bitmap, even a shared one, is appended again.
                                    this.bitmaps.add(activeShapeBitmap);
                                    existingShapeImageLayer.setTag(shapeBitmapPath);
                                    if (activeShapeBitmap != null) {
                                        if (existingShapeImageLayer.getParent() == null) {
                                            existingShapeImageLayer.setBitmap(activeShapeBitmap);
                                        } else {
                                            existingShapeImageLayer.setInitLayout(true);
                                            existingShapeImageLayer.updateBitmap(activeShapeBitmap);
                                        }
                                        int shapeImageWidth = existingShapeImageLayer.getWidth();
                                        int shapeImageHeight = existingShapeImageLayer.getHeight();
                                        existingShapeImageLayer.setRect(shapeImageWidth, shapeImageHeight, shapeImageWidth, shapeImageHeight);
                                    }
                                }
                                PathLayer renderPathLayer = null;
                                if (pathViews != null && pathViews.size() > index) {
                                    renderPathLayer = (PathLayer) pathViews.get(index);
                                }
                                if (renderPathLayer == null) {
                                    renderPathLayer = new PathLayer(getActivity());
                                    renderPathLayer.setId(SequenceIds.nextId());
                                    pathViews.add(renderPathLayer);
                                }
                                renderPathLayer.setPerspective(bean.isPerspective());
                                renderPathLayer.setPath(parsedPath);
                                renderPathLayer.setTag(svgData);
                                // A perspective shape's image is not attached; one already
                                // attached from an earlier template is hidden instead.
                                if (existingShapeImageLayer.getParent() == null && !bean.isPerspective()) {
                                    renderPathLayer.addView(existingShapeImageLayer, new ViewGroup.LayoutParams(-1, -1));
                                } else {
                                    if (existingShapeImageLayer.getParent() != null && bean.isPerspective()) {
                                        existingShapeImageLayer.setVisibility(View.INVISIBLE);
                                    }
                                }
                                // Colour overlays from the previous template are stripped before a
                                // new one is added; without this they would stack.
                                for (int j = 0; j < renderPathLayer.getChildCount(); j++) {
                                    View renderPathChild = renderPathLayer.getChildAt(j);
                                    if (renderPathChild != null && !(renderPathChild instanceof ImageView)) {
                                        renderPathLayer.removeView(renderPathChild);
                                    }
                                }
                                // Tint overlay: alpha 0 to 1 is scaled to 0 to 255, so 0.5 gives
                                // 127, and combined with the RGB of the colour; the ARGB value is
                                // kept as the view's tag. A bad colour string is caught and only
                                // that overlay is skipped.
                                String shapeColor = bean.getColor();
                                if (shapeColor != null && !TextUtils.isEmpty(shapeColor)) {
                                    try {
                                        int intAlpha = (int) (bean.getAlpha() * 255.0f);
                                        int parsedColor = Color.parseColor(shapeColor);
                                        int argb = Color.argb(intAlpha, Color.red(parsedColor), Color.green(parsedColor), Color.blue(parsedColor));
                                        View shapeColorView = new View(getActivity());
                                        shapeColorView.setBackgroundColor(argb);
                                        shapeColorView.setTag(argb);
                                        renderPathLayer.addView(shapeColorView, new ViewGroup.LayoutParams(-1, -1));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Placement works as in addBaseLayer, but at the scaled point0
                                // margins and shape size.
                                if (renderPathLayer.getParent() == null) {
                                    ConstraintLayout.LayoutParams shapeLayoutParams = new ConstraintLayout.LayoutParams(shapeWidth, shapeHeight);
                                    shapeLayoutParams.leftToLeft = canvasLayout.getId();
                                    shapeLayoutParams.topToTop = canvasLayout.getId();
                                    shapeLayoutParams.leftMargin = scaledPoint0X;
                                    shapeLayoutParams.topMargin = scaledPoint0Y;
                                    canvasLayout.addView(renderPathLayer, shapeLayoutParams);
                                    constraintSetHelper.clone(canvasLayout);
                                } else {
                                    renderPathLayer.bringToFront();
                                    Transition shapeAnim = new AutoTransition();
                                    shapeAnim.setDuration(200L);
                                    TransitionManager.beginDelayedTransition(canvasLayout, shapeAnim);
                                    constraintSetHelper.constrainWidth(renderPathLayer.getId(), shapeWidth);
                                    constraintSetHelper.constrainHeight(renderPathLayer.getId(), shapeHeight);
                                    constraintSetHelper.connect(renderPathLayer.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, scaledPoint0X);
                                    constraintSetHelper.connect(renderPathLayer.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, scaledPoint0Y);
                                    constraintSetHelper.applyTo(canvasLayout);
                                }
                                shapeCounter++;
                            }
                        }
                    }
                }
            }
            // Path layers left over from a template with more shapes are removed from the canvas
            // and from pathViews, and let go of their photo layers as in addBaseLayer.
            if (numberOfShapes > shapeCounter && this.pathViews != null && this.pathViews.size() >= numberOfShapes) {
                for (int removeIndex = shapeCounter; removeIndex < numberOfShapes; removeIndex++) {
                    View removedShapeView = this.pathViews.get(removeIndex);
                    this.canvasLayout.removeView(removedShapeView);
                    ((ViewGroup) removedShapeView).removeAllViews();
                }
                this.pathViews.subList(shapeCounter, numberOfShapes).clear();
                this.constraintSetHelper.applyTo(this.canvasLayout);
            }
        }
    }

    /**
     * Scale passed to BitmapBlur: 1 when both sides are within the limit, else the factor that
     * brings the longer side to it. The limit is 1000 px when DeviceInfo reports level 1, else
     * 500; a 2000 by 1500 bitmap at 500 gives min(0.25, 0.333) = 0.25.
     */
    private float computeBitmapScale(Bitmap bitmap) {
        float limit = DeviceInfo.getPerformanceLevel(getActivity()) == 1 ? 1000.0f : 500.0f;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scale = 1.0f;
        if (width > limit || height > limit) {
            scale = Math.min(limit / width, limit / height);
        }
        return scale;
    }

    /**
     * Each image with two non-null points becomes a still ImageView or, when it has an animation,
     * a frame animation. Items are handled in list order, but an animation whose frames must first
     * be read is added later, above views added meanwhile.
     */
    private void addImages(Poster poster, float scale) throws IOException {
        List<Poster.PosterImageBean> posterImages = poster.getPoster_image();
        if (posterImages != null && posterImages.size() > 0) {
            for (int i = 0; i < posterImages.size(); i++) {
                Poster.PosterImageBean imageBean = posterImages.get(i);
                if (imageBean != null) {
                    List<Poster.PosterImageBean.PointsBean> points = imageBean.getPoints();
                    if (points != null && points.size() >= 2) {
                        Poster.PosterImageBean.PointsBean point0 = points.get(0);
                        Poster.PosterImageBean.PointsBean point1 = points.get(1);
                        if (point0 != null && point1 != null) {
                            if (imageBean.getAnimation() == null) {
                                addStaticImage(imageBean, scale);
                            } else {
                                addAnimatedImage(imageBean, scale);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the image bytes by data_id from the template, places a new ImageView at the scaled box
     * and decodes with the box width as target, so a 1200 px wide image in a 400 px box decodes
     * with sample size 3. The bitmap is shown and kept as the view's tag; the raw bytes go into
     * imageBytes. A missing chunk or data adds nothing.
     */
    private void addStaticImage(Poster.PosterImageBean posterImage, float scale) throws IOException {
        int imageDataId = posterImage.getData_id();
        WfParser.Chunk imageChunk = WfParser.findChunk(getActivity(), currentPath, 3, imageDataId);
        if (imageChunk != null) {
            byte[] imageBytes = imageChunk.data;
            if (imageBytes != null) {
                List<Poster.PosterImageBean.PointsBean> points = posterImage.getPoints();
                Poster.PosterImageBean.PointsBean point0 = points.get(0);
                Poster.PosterImageBean.PointsBean point1 = points.get(1);
                int scaledPoint0X = (int) (point0.getX() * scale);
                int scaledPoint0Y = (int) (point0.getY() * scale);
                int scaledPoint1X = (int) (point1.getX() * scale);
                int scaledPoint1Y = (int) (point1.getY() * scale);
                int imageWidth = scaledPoint1X - scaledPoint0X;
                int imageHeight = scaledPoint1Y - scaledPoint0Y;
                ImageView imageView = new ImageView(getActivity());
                imageView.setId(SequenceIds.nextId());
                ConstraintLayout.LayoutParams imageLayoutParams = new ConstraintLayout.LayoutParams(imageWidth, imageHeight);
                imageLayoutParams.topToTop = canvasLayout.getId();
                imageLayoutParams.leftToLeft = canvasLayout.getId();
                imageLayoutParams.leftMargin = scaledPoint0X;
                imageLayoutParams.topMargin = scaledPoint0Y;
                canvasLayout.addView(imageView, imageLayoutParams);
                Bitmap decodedBitmap = decodeScaled(null, imageBytes, imageWidth);
                if (this.imageBytes == null) {
                    this.imageBytes = new HashMap<>();
                }
                this.imageBytes.put(imageView, imageBytes);
                imageView.setTag(decodedBitmap);
                imageView.setImageBitmap(decodedBitmap);
            }
        }
    }

    /**
     * Needs frame and duration lists of equal, non-zero length. Cached frame data for the key
     * templateId_image_data_id is used at once; otherwise a loading view that cannot be cancelled
     * is shown and a worker reads every frame chunk.
     */
    private void addAnimatedImage(final Poster.PosterImageBean posterAnimation, float scale) throws IOException {
        AnimationBean animationBean = posterAnimation.getAnimation();
        if (animationBean != null) {
            final List frames = animationBean.getFrames();
            if (frames != null && frames.size() > 0) {
                List<Integer> durations = animationBean.getDurations();
                if (durations != null && durations.size() > 0) {
                    if (frames.size() == durations.size()) {
                        final int animationTemplateId = PosterAdapter2.parseIdFromPath(currentPath);
                        final String cacheKey = animationTemplateId + "_" + posterAnimation.getImage() + "_" + posterAnimation.getData_id();
                        Poster.PosterImageBean cachedBean = getCachedImage(cacheKey);
                        if (cachedBean == null || cachedBean.getByteArray() == null || cachedBean.getByteArray().length <= 0) {
                            showLoadingNonCancelable();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    byte[][] chunks = new byte[frames.size()][];
                                    boolean chunkError = false;
                                    try {
                                        List<WfParser.Chunk> chunkList = WfParser.readChunks(getActivity(), currentPath, frames);
                                        if (chunkList != null) {
                                            Iterator<WfParser.Chunk> iterator = chunkList.iterator();
                                            int i = 0;
                                            while (iterator.hasNext()) {
                                                WfParser.Chunk chunk = iterator.next();
                                                if (chunk == null) {
                                                    chunkError = true;
                                                    break;
                                                } else if (chunk.data == null) {
                                                    chunkError = true;
                                                    break;
                                                } else {
                                                    chunks[i] = chunk.data;
                                                    i++;
                                                }
                                            }
                                        } else {
                                            chunkError = true;
                                        }
                                    } catch (Exception e) {
                                        chunkError = true;
                                    }
                                    // Any null chunk, null data or exception leaves the array
                                    // null. That bean is still cached, but it fails the cache
                                    // check above, so the read is tried again next time.
                                    if (chunkError) {
                                        chunks = null;
                                    }
                                    // The bean itself carries the frames, both into the cache and,
                                    // as a Parcelable, into the message.
                                    posterAnimation.setByteArray(chunks);
                                    cacheImage(cacheKey, posterAnimation);
                                    // The handler is created lazily by whichever worker first gets
                                    // here; it is bound to the main Looper, so the worker ends
                                    // once its message is sent.
                                    if (handler == null) {
                                        handler = new MainHandler(PosterFragment.this);
                                    }
                                    // Message 100 carries the bean, the scale and the template id
                                    // from when the read began, so MainHandler can drop it after a
                                    // template switch.
                                    Message message = new Message();
                                    message.what = 100;
                                    message.getData().putParcelable("imageBean", posterAnimation);
                                    message.getData().putFloat("scale", scale);
                                    message.getData().putInt("templateId", animationTemplateId);
                                    handler.sendMessage(message);
                                }
                            }).start();
                        } else {
                            // With cached frames the animation is built right away on the calling
                            // thread.
                            addFrameAnimation(cachedBean, scale, cachedBean.getByteArray(), animationTemplateId);
                        }
                    }
                }
            }
        }
    }

    private void addFrameAnimation(Poster.PosterImageBean imageBean, float scale, byte[][] bytes, int animationTemplateId) throws IOException {
        // The drawable is built only when animationTemplateId still matches templateId. Frames
        // decoded for an earlier template are ignored.
        if (animationTemplateId == templateId) {
            AnimationBean anim = imageBean.getAnimation();
            if (anim != null) {
                List<Integer> frames = anim.getFrames();
                if (frames != null && frames.size() > 0) {
                    List<Integer> durationList = anim.getDurations();
                    if (durationList != null && durationList.size() > 0) {
                        if (frames.size() == durationList.size()) {
                            List<Poster.PosterImageBean.PointsBean> points = imageBean.getPoints();
                            Poster.PosterImageBean.PointsBean point0 = points.get(0);
                            Poster.PosterImageBean.PointsBean point1 = points.get(1);
                            int x0 = (int) (point0.getX() * scale);
                            int y0 = (int) (point0.getY() * scale);
                            int widthPx = ((int) (point1.getX() * scale)) - x0;
                            int heightPx = ((int) (point1.getY() * scale)) - y0;
                            // Durations are copied in frame order into a plain int array for
                            // FrameData.
                            int[] durations = new int[durationList.size()];
                            for (int i = 0; i < durationList.size(); i++) {
                                durations[i] = durationList.get(i);
                            }
                            if (animationTemplateId == this.templateId) {
                                // A new ImageView is placed at the scaled box and plays the frames
                                // through FrameDrawable; the loading view is hidden once the
                                // drawable is set.
                                ImageView animationView = new ImageView(getActivity());
                                animationView.setId(SequenceIds.nextId());
                                ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(widthPx, heightPx);
                                lp.topToTop = this.canvasLayout.getId();
                                lp.leftToLeft = this.canvasLayout.getId();
                                lp.leftMargin = x0;
                                lp.topMargin = y0;
                                this.canvasLayout.addView(animationView, lp);
                                if (animationTemplateId == this.templateId) {
                                    FrameData frameData = new FrameData(bytes, durations);
                                    animationView.setImageDrawable(new FrameDrawable(frameData));
                                    hideLoading();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * One TextLayer covering the whole canvas holds all texts; its scale is set before any text is
     * added so texts map from template units. Texts without two non-null points or without text
     * are skipped. The layer is kept in textLayer so resetViews can remove it.
     */
    private void addTextLayers(Poster poster, float scale) {
        List<Poster.PosterTextBean> posterTextBeans = poster.getPoster_text();
        if (posterTextBeans != null && posterTextBeans.size() > 0) {
            this.textLayer = new TextLayer(getActivity());
            this.textLayer.setId(SequenceIds.nextId());
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(-1, -1);
            this.canvasLayout.addView(this.textLayer, layoutParams);
            this.textLayer.setScale(scale);
            for (Poster.PosterTextBean textBean : posterTextBeans) {
                List<Poster.PosterTextBean.PointsBean> points = textBean.getPoints();
                if (points != null && points.size() >= 2) {
                    Poster.PosterTextBean.PointsBean point0 = points.get(0);
                    Poster.PosterTextBean.PointsBean point1 = points.get(1);
                    if (point0 != null && point1 != null && textBean.getText() != null) {
                        this.textLayer.addText(textBean);
                    }
                }
            }
        }
    }

    /**
     * Decodes the logo at full size and fits it, keeping its ratio, inside the scaled box. It is
     * kept in topImageView, added after every other part so it draws on top, and resetViews
     * removes it.
     */
    private void addWatermark(Poster poster, float scale) throws IOException {
        Poster.PosterWatermarkBean watermarkBean = poster.getPoster_watermark();
        if (watermarkBean != null) {
            List<Poster.PosterWatermarkBean.PointsBean> webPoints = watermarkBean.getPoints();
            if (webPoints != null && webPoints.size() >= 2) {
                Poster.PosterWatermarkBean.PointsBean webPoint0 = webPoints.get(0);
                Poster.PosterWatermarkBean.PointsBean webPoint1 = webPoints.get(1);
                if (webPoint0 != null && webPoint1 != null) {
                    int logoDataId = watermarkBean.getData_id();
                    WfParser.Chunk logoChunk = WfParser.findChunk(getActivity(), this.currentPath, 3, logoDataId);
                    if (logoChunk != null) {
                        byte[] logoBytes = logoChunk.data;
                        if (logoBytes != null) {
                            int x0 = (int) (webPoint0.getX() * scale);
                            int y0 = (int) (webPoint0.getY() * scale);
                            int widthPx = ((int) (webPoint1.getX() * scale)) - x0;
                            int heightPx = ((int) (webPoint1.getY() * scale)) - y0;
                            this.topImageView = new ImageView(getActivity());
                            this.topImageView.setId(SequenceIds.nextId());
                            ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(widthPx, heightPx);
                            lp.leftToLeft = this.canvasLayout.getId();
                            lp.topToTop = this.canvasLayout.getId();
                            lp.leftMargin = x0;
                            lp.topMargin = y0;
                            this.canvasLayout.addView(this.topImageView, lp);
                            Bitmap logoBitmap = BitmapFactory.decodeByteArray(logoBytes, 0, logoBytes.length);
                            this.topImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            this.topImageView.setTag(logoBitmap);
                            this.topImageView.setImageBitmap(logoBitmap);
                        }
                    }
                }
            }
        }
    }

    /**
     * Releases any previous processor before replacing it, so one is live at a time. Called on the
     * worker thread of loadBackgroundAsync as well as from addShapes.
     */
    private void initFilter(Bitmap bitmap) {
        if (this.filterProcessor != null) {
            this.filterProcessor.release();
        }
        this.filterProcessor = new FilterProcessor(getActivity(), bitmap, true, "filter|beauty");
        this.filterProcessor.start();
    }

    /**
     * Stores the filter even when the processor is not ready, so loadPoster can apply it again.
     * When ready, the filtered photo, or mainBitmap when data is null, is pushed to every
     * ImageLayer in imageViews alike; a null result changes nothing.
     */
    public final void setFilter(FilterData data) {
        this.filterData = data;
        if (this.filterProcessor != null && this.filterProcessor.ready) {
            Bitmap bm = data != null ? this.filterProcessor.process(data, null) : this.mainBitmap;
            if (bm != null) {
                for (int i = 0; i < this.imageViews.size(); i++) {
                    ImageLayer imageLayer = (ImageLayer) this.imageViews.get(i);
                    if (imageLayer != null) {
                        imageLayer.updateBitmap(bm);
                    }
                }
            }
        }
    }

    /**
     * Failures to create the folder are ignored.
     */
    public final void createPosterCacheDir() {
        try {
            FileUtils.prepareDirectory(AppDirectories.getCacheRoot(getActivity()) + "/poster");
        } catch (Exception ignored) {
        }
    }

    /**
     * Decodes from the file when a path is given, else from the bytes, with a sample size from
     * calcSampleSize; with neither it returns null.
     */
    private static Bitmap decodeScaled(String path, byte[] data, float targetSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = calcSampleSize(path, data, targetSize);
        if (path != null) {
            return BitmapFactory.decodeFile(path, options);
        }
        if (data != null) {
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        }
        return null;
    }

    /**
     * Reads only the bounds and divides the longer side by targetSize, truncating: 3000 by 2000
     * with target 1440 gives 2. A result below 1, as for an image smaller than the target, is
     * treated as 1 by BitmapFactory.
     */
    private static int calcSampleSize(String path, byte[] data, float targetSize) {
        BitmapFactory.Options options = null;
        try {
            options = new BitmapFactory.Options();
        } catch (OutOfMemoryError ignored) {
        } catch (Exception ignored) {
        }
        if (options == null) {
            return 1;
        }
        int sampleSize;
        options.inJustDecodeBounds = true;
        if (path != null) {
            BitmapFactory.decodeFile(path, options);
        } else if (data != null) {
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
        }
        int width = options.outWidth;
        int height = options.outHeight;
        if (width >= height) {
            sampleSize = (int) (((float) width) / targetSize);
        } else {
            sampleSize = (int) (((float) height) / targetSize);
        }
        return sampleSize;
    }

    /**
     * Keeps the first bean stored under a key; null keys, null beans and keys already present are
     * ignored. Synchronized because worker threads write while the UI thread reads.
     */
    private synchronized void cacheImage(String key, Poster.PosterImageBean posterImageBean) {
        if (!(key == null || posterImageBean == null || imageCache.get(key) != null)) {
            imageCache.put(key, posterImageBean);
        }
    }

    /**
     * A null key returns null without touching the cache.
     */
    private synchronized Poster.PosterImageBean getCachedImage(String key) {
        return key != null ? imageCache.get(key) : null;
    }

    /**
     * Empties the cache only when it holds entries.
     */
    private synchronized void clearImageCache() {
        if (imageCache != null && imageCache.size() > 0) {
            imageCache.evictAll();
        }
    }

    /**
     * Reuses a StickerTemplateFragment already attached under its class-name tag. Only a newly
     * created one is added into R.id.d0 and given the event listener.
     */
    private void initStickerManager() {
        String tag = StickerTemplateFragment.class.getName();
        stickerManager = (StickerTemplateFragment) findFragmentByTag(tag);
        if (stickerManager == null) {
            final String stkDir = AppDirectories.getRootDir(getActivity()).getAbsolutePath() + "/sticker";
            stickerManager = StickerTemplateFragment.newInstance(stkDir);
            addFragment(stickerManager, R.id.d0, 0, 0, tag);
            setStickerListener();
        }
    }

    /**
     * Routes sticker events: adding closes the edit panel, selecting opens it, undo and redo turn
     * the borders to #ffae11 and back, a delete event passes its sticker to setSelectedSticker,
     * and clearing deselects.
     */
    private void setStickerListener() {
        stickerManager.listener = new StickerTemplateFragment.StickerEventListener() {
            @Override
            public void onStickerAdded() {
                closeEditPanel();
            }

            @Override
            public void onStickerSelected(AnimationCover sticker) {
                openEditPanel(sticker);
            }

            @Override
            public void onUndo() {
                highlightBorders();
            }

            @Override
            public void onRedo() {
                resetBorders();
            }

            @Override
            public void onStickerDeleted(AnimationCover sticker) {
                setSelectedSticker(sticker);
            }

            @Override
            public void onStickersCleared() {
                deselectSticker();
            }
        };
    }

    /**
     * Hides the edit panel, applying its alpha, and all handle views; both are used whenever a
     * touch or reload leaves the sticker.
     */
    private void deselectSticker() {
        closeEditPanel();
        hideControls();
    }

    /**
     * Creates four border views and four corner buttons; none is attached until layoutControls
     * places them around a selected sticker.
     */
    private void initStickerControls(View rootView) {
        controlLayer = (FrameLayout) rootView.findViewById(R.id.ck);
        buttonLayout = (RelativeLayout) rootView.findViewById(R.id.h0);
        borderTop = new View(getActivity());
        borderTop.setBackgroundColor(getActivity().getResources().getColor(R.color.c9));
        borderRight = new View(getActivity());
        borderRight.setBackgroundColor(getActivity().getResources().getColor(R.color.c9));
        borderBottom = new View(getActivity());
        borderBottom.setBackgroundColor(getActivity().getResources().getColor(R.color.c9));
        borderLeft = new View(getActivity());
        borderLeft.setBackgroundColor(getActivity().getResources().getColor(R.color.c9));
        deleteButton = new ImageView(getActivity());
        deleteButton.setBackgroundResource(R.drawable.eq);
        editButton = new ImageView(getActivity());
        editButton.setBackgroundResource(R.drawable.eu);
        mirrorButton = new ImageView(getActivity());
        mirrorButton.setBackgroundResource(R.drawable.et);
        moveButton = new ImageView(getActivity());
        moveButton.setBackgroundResource(R.drawable.ev);
        initControls(rootView);
    }

    /**
     * areaWidth is the full screen width and areaHeight the screen height minus panelWidth;
     * layoutControls clamps the handles inside that area.
     */
    private void initControlBounds() {
        panelWidth = DensityUtils.dpToPx(getActivity(), 195.0f);
        areaWidth = screenWidth;
        areaHeight = screenHeight - panelWidth;
        handleMargin = DensityUtils.dpToPx(getActivity(), 5.0f);
        initEditDefaults();
    }

    private void highlightBorders() {
        borderTop.setBackgroundColor(Color.parseColor("#ffae11"));
        borderRight.setBackgroundColor(Color.parseColor("#ffae11"));
        borderBottom.setBackgroundColor(Color.parseColor("#ffae11"));
        borderLeft.setBackgroundColor(Color.parseColor("#ffae11"));
    }

    private void resetBorders() {
        borderTop.setBackgroundColor(getActivity().getResources().getColor(R.color.c9));
        borderRight.setBackgroundColor(getActivity().getResources().getColor(R.color.c9));
        borderBottom.setBackgroundColor(getActivity().getResources().getColor(R.color.c9));
        borderLeft.setBackgroundColor(getActivity().getResources().getColor(R.color.c9));
    }

    /**
     * Any exception while showing the handles is swallowed.
     */
    private void showControls() {
        try {
            if (deleteButton != null) {
                deleteButton.setVisibility(View.VISIBLE);
            }
            if (editButton != null) {
                editButton.setVisibility(View.VISIBLE);
            }
            if (mirrorButton != null) {
                mirrorButton.setVisibility(View.VISIBLE);
            }
            if (moveButton != null) {
                moveButton.setVisibility(View.VISIBLE);
            }
            if (borderTop != null) {
                borderTop.setVisibility(View.VISIBLE);
            }
            if (borderRight != null) {
                borderRight.setVisibility(View.VISIBLE);
            }
            if (borderBottom != null) {
                borderBottom.setVisibility(View.VISIBLE);
            }
            if (borderLeft != null) {
                borderLeft.setVisibility(View.VISIBLE);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * GONE rather than hidden, so the detached handles take no space; any exception is swallowed.
     */
    private void hideControls() {
        try {
            if (deleteButton != null) {
                deleteButton.setVisibility(View.GONE);
            }
            if (editButton != null) {
                editButton.setVisibility(View.GONE);
            }
            if (mirrorButton != null) {
                mirrorButton.setVisibility(View.GONE);
            }
            if (moveButton != null) {
                moveButton.setVisibility(View.GONE);
            }
            if (borderTop != null) {
                borderTop.setVisibility(View.GONE);
            }
            if (borderRight != null) {
                borderRight.setVisibility(View.GONE);
            }
            if (borderBottom != null) {
                borderBottom.setVisibility(View.GONE);
            }
            if (borderLeft != null) {
                borderLeft.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * A null sticker only clears the field; handles already shown stay where they are. Layout
     * errors are swallowed.
     */
    private void setSelectedSticker(AnimationCover sticker) {
        selectedSticker = sticker;
        if (selectedSticker == null) {
            return;
        }
        try {
            layoutControls(buttonLayout);
        } catch (Exception ignored) {
        }
    }

    /**
     * Removes all eight handle views first, since a view can be added only when it has no parent,
     * then rebuilds them around the sticker. Borders are 2 dp lines, each side of the sticker plus
     * handleMargin at both ends. Buttons go delete top-left, edit top-right, mirror bottom-left,
     * move bottom-right; their click listeners read selectedSticker when clicked.
     */
    private void layoutControls(RelativeLayout stickerLayout) {
        int areaBottom = (int) areaHeight;
        int areaRight = (int) areaWidth;
        int rightGap = (int) (screenWidth - areaWidth);
        int margin = handleMargin;
        stickerLayout.removeView(borderTop);
        stickerLayout.removeView(borderRight);
        stickerLayout.removeView(borderBottom);
        stickerLayout.removeView(borderLeft);
        stickerLayout.removeView(deleteButton);
        stickerLayout.removeView(editButton);
        stickerLayout.removeView(mirrorButton);
        stickerLayout.removeView(moveButton);
        if (selectedSticker == null) {
            return;
        }
        showControls();
        RelativeLayout.LayoutParams topLeftLp = new RelativeLayout.LayoutParams(-2, -2);
        RelativeLayout.LayoutParams topRightLp = new RelativeLayout.LayoutParams(-2, -2);
        RelativeLayout.LayoutParams bottomLeftLp = new RelativeLayout.LayoutParams(-2, -2);
        RelativeLayout.LayoutParams bottomRightLp = new RelativeLayout.LayoutParams(-2, -2);
        if (selectedSticker != null) {
            int doubleMargin = margin << 1;
            RelativeLayout.LayoutParams topBorderLp = new RelativeLayout.LayoutParams(selectedSticker.width + doubleMargin, DensityUtils.dpToPx(getActivity(), 2.0f));
            RelativeLayout.LayoutParams rightBorderLp = new RelativeLayout.LayoutParams(DensityUtils.dpToPx(getActivity(), 2.0f), selectedSticker.height + doubleMargin);
            RelativeLayout.LayoutParams bottomBorderLp = new RelativeLayout.LayoutParams(selectedSticker.width + doubleMargin, DensityUtils.dpToPx(getActivity(), 2.0f));
            RelativeLayout.LayoutParams leftBorderLp = new RelativeLayout.LayoutParams(DensityUtils.dpToPx(getActivity(), 2.0f), selectedSticker.height + doubleMargin);
            topBorderLp.topMargin = selectedSticker.getTop() + selectedSticker.topLeftView.getHeight() / 2 - margin;
            topBorderLp.leftMargin = selectedSticker.getLeft() + selectedSticker.topLeftView.getWidth() / 2 - margin;
            stickerLayout.addView(borderTop, topBorderLp);
            rightBorderLp.topMargin = selectedSticker.getTop() + selectedSticker.topRightView.getHeight() / 2 - margin;
            rightBorderLp.leftMargin = selectedSticker.getLeft() + selectedSticker.width + selectedSticker.topRightView.getWidth() / 2 + margin;
            stickerLayout.addView(borderRight, rightBorderLp);
            bottomBorderLp.topMargin = selectedSticker.getTop() + selectedSticker.height + selectedSticker.bottomLeftView.getHeight() / 2 + margin;
            bottomBorderLp.leftMargin = selectedSticker.getLeft() + selectedSticker.bottomLeftView.getWidth() / 2 - margin;
            stickerLayout.addView(borderBottom, bottomBorderLp);
            leftBorderLp.topMargin = selectedSticker.getTop() + selectedSticker.bottomRightView.getHeight() / 2 - margin;
            leftBorderLp.leftMargin = selectedSticker.getLeft() + selectedSticker.bottomRightView.getWidth() / 2 - margin;
            stickerLayout.addView(borderLeft, leftBorderLp);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedSticker.onDelete();
                }
            });
            int stickerTopPosition = selectedSticker.getTop();
            int stickerLeftPosition = selectedSticker.getLeft();
            // Delete button top: within 2 dp of the top it is pinned at 2 dp minus the margin;
            // near areaBottom it is lifted to three handle heights above it. With areaBottom 1400,
            // 60 px handles, margin 5 and top 1300: 1360 >= 1280, so topMargin = 1400 - 180 - 5 =
            // 1215.
            if (stickerTopPosition <= DensityUtils.dpToPx(getActivity(), 2.0f)) {
                topLeftLp.topMargin = DensityUtils.dpToPx(getActivity(), 2.0f) - margin;
            } else if (selectedSticker.bottomLeftView.getHeight() + stickerTopPosition >= areaBottom - (selectedSticker.bottomLeftView.getHeight() << 1)) {
                topLeftLp.topMargin = areaBottom - selectedSticker.bottomLeftView.getHeight() * 3 - margin;
            } else {
                topLeftLp.topMargin = stickerTopPosition - margin;
            }
            if (stickerLeftPosition <= DensityUtils.dpToPx(getActivity(), 2.0f)) {
                topLeftLp.leftMargin = DensityUtils.dpToPx(getActivity(), 2.0f) - margin;
            } else if (selectedSticker.bottomLeftView.getWidth() + stickerLeftPosition >= areaRight - (selectedSticker.bottomLeftView.getWidth() << 1)) {
                topLeftLp.leftMargin = areaRight - selectedSticker.bottomLeftView.getWidth() * 3 - margin;
            } else {
                topLeftLp.leftMargin = stickerLeftPosition - margin;
            }
            stickerLayout.addView(deleteButton, topLeftLp);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedSticker.onEdit();
                }
            });
            if (stickerTopPosition <= DensityUtils.dpToPx(getActivity(), 2.0f)) {
                topRightLp.topMargin = DensityUtils.dpToPx(getActivity(), 2.0f) - margin;
            } else if (selectedSticker.topRightView.getHeight() + stickerTopPosition >= areaBottom - (selectedSticker.topRightView.getHeight() << 1)) {
                topRightLp.topMargin = areaBottom - selectedSticker.topRightView.getHeight() * 3 - margin;
            } else {
                topRightLp.topMargin = stickerTopPosition - margin;
            }
            // Edit button left: past the right edge it is pulled in by its own width and rightGap;
            // when the sticker's right end is within three handle widths of the left edge it is
            // set to two handle widths.
            if (selectedSticker.width + stickerLeftPosition + selectedSticker.topRightView.getWidth() >= screenWidth - rightGap) {
                topRightLp.leftMargin = screenWidth - selectedSticker.topRightView.getWidth() - rightGap + margin;
            } else if (selectedSticker.width + stickerLeftPosition + selectedSticker.topRightView.getWidth() <= selectedSticker.topRightView.getWidth() * 3) {
                topRightLp.leftMargin = (selectedSticker.topRightView.getWidth() << 1) + margin;
            } else {
                topRightLp.leftMargin = selectedSticker.width + stickerLeftPosition + margin;
            }
            stickerLayout.addView(editButton, topRightLp);
            mirrorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedSticker.onMirror();
                }
            });
            // Mirror button top: near areaBottom it sits one handle height and 2 dp above it; near
            // the top it is pushed down to two handle heights.
            if (selectedSticker.height + stickerTopPosition + selectedSticker.bottomLeftView.getHeight() >= areaBottom - DensityUtils.dpToPx(getActivity(), 2.0f)) {
                bottomLeftLp.topMargin = areaBottom - selectedSticker.bottomLeftView.getHeight() - DensityUtils.dpToPx(getActivity(), 2.0f) + margin;
            } else if (selectedSticker.height + stickerTopPosition + selectedSticker.bottomLeftView.getHeight() <= selectedSticker.bottomLeftView.getHeight() * 3) {
                bottomLeftLp.topMargin = (selectedSticker.bottomLeftView.getHeight() << 1) + margin;
            } else {
                bottomLeftLp.topMargin = selectedSticker.height + stickerTopPosition + margin;
            }
            if (stickerLeftPosition <= DensityUtils.dpToPx(getActivity(), 2.0f)) {
                bottomLeftLp.leftMargin = DensityUtils.dpToPx(getActivity(), 2.0f) - margin;
            } else if (stickerLeftPosition >= areaRight - selectedSticker.bottomLeftView.getWidth() * 3) {
                bottomLeftLp.leftMargin = areaRight - selectedSticker.bottomLeftView.getWidth() * 3 - margin;
            } else {
                bottomLeftLp.leftMargin = stickerLeftPosition - margin;
            }
            stickerLayout.addView(mirrorButton, bottomLeftLp);
            // The move button is set at the bottom-right corner with no clamping.
            bottomRightLp.topMargin = stickerTopPosition + selectedSticker.height + margin;
            bottomRightLp.leftMargin = stickerLeftPosition + selectedSticker.width + margin;
            stickerLayout.addView(moveButton, bottomRightLp);
            controlLayer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the alpha edit panel and paints the two colour buttons as rounded light and dark
     * fills.
     */
    private void initControls(View parentView) {
        titleView = (TextView) parentView.findViewById(R.id.k3);
        editPanel = (LinearLayout) parentView.findViewById(R.id.an);
        applyButton = (ImageView) parentView.findViewById(R.id.bs);
        cancelButton = (ImageView) parentView.findViewById(R.id.bt);
        lightColorButton = (ImageView) parentView.findViewById(R.id.am);
        darkColorButton = (ImageView) parentView.findViewById(R.id.ao);
        setButtonColor(lightColorButton, "#d5d2d2");
        setButtonColor(darkColorButton, "#3f4140");
        alphaSeekBar = (SeekBar) parentView.findViewById(R.id.ap);
    }

    /**
     * Must run after initControls has found these views; initControlBounds calls it from initData,
     * after handleClick.
     */
    private void initEditDefaults() {
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("NewApi")
            public void onClick(View v) {
                if (posterEditListener != null) {
                    PosterEditListener listener = posterEditListener;
                }
                // Applies the alpha stored on the sticker itself, then drops editingSticker and
                // hides the panel without going through closeEditPanel.
                if (editingSticker != null) {
                    applyAlpha(editingSticker.alpha);
                }
                editingSticker = null;
                editPanel.setVisibility(View.GONE);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeEditPanel();
            }
        });
        alphaSeekBar.setOnSeekBarChangeListener(new AlphaSeekListener());
    }

    /**
     * Seeds alphaValue and the slider from the sticker; setProgress calls AlphaSeekListener when
     * the value changes, which applies it at once.
     */
    public final void openEditPanel(AnimationCover animationCover) {
        editPanel.setVisibility(View.VISIBLE);
        this.editingSticker = animationCover;
        this.alphaValue = this.editingSticker.alpha;
        this.alphaSeekBar.setProgress(this.alphaValue);
    }

    /**
     * Writes the slider's last value into the sticker's alpha field and applies it before dropping
     * editingSticker; with no sticker it only hides the panel.
     */
    @SuppressLint("NewApi")
    public final void closeEditPanel() {
        editPanel.setVisibility(View.GONE);
        if (editingSticker != null) {
            editingSticker.alpha = alphaValue;
            applyAlpha(alphaValue);
        }
        editingSticker = null;
    }

    /**
     * Solid fill with a 60 dp corner radius and a zero-width transparent stroke.
     */
    private void setButtonColor(View button, String color) {
        int cornerRadiusPx = DensityUtils.dpToPx(getActivity(), 60.0f);
        int strokeColor = Color.parseColor("#00000000");
        int fillColor = Color.parseColor(color);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(fillColor);
        gradientDrawable.setCornerRadius(cornerRadiusPx);
        gradientDrawable.setStroke(0, strokeColor);
        button.setBackgroundDrawable(gradientDrawable);
    }

    /**
     * Sets the alpha on the view and in the sticker fragment; any exception, including one from a
     * null editingSticker, is swallowed.
     */
    private void applyAlpha(int alpha) {
        try {
            editingSticker.setViewAlpha(alpha);
            if (stickerManager != null) {
                stickerManager.setStickerAlpha(alpha, editingSticker);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Refreshes licensed from LicenseChecker; exportVideo reads it to decide whether to draw the
     * watermark.
     */
    private void checkLicense() {
        boolean flag = LicenseChecker.check(getActivity(), "YOUR_APP_ID", "YOUR_APP_KEY");
        if (this.licensed != flag) {
            this.licensed = flag;
        }
    }

    /**
     * Deselects first so no handle or edit panel is left showing, then records captureLayer within
     * the canvas bounds into a silent video at a fixed path, deleting any earlier file there
     * first. Each frame is also saved as a small raw image in frameDir. When done, the video is
     * muxed with audioPath or copied into the video folder.
     */
    public final void exportVideo(final String frameDir, final String audioPath) {
        deselectSticker();
        final Rect rect = getCanvasRect();

        // beatMs is the duration stretched toward 10 s: 1992 becomes 9960.
        final int duration = calcDuration();
        int beatMs = roundDuration(duration);

        final File file = new File(AppDirectories.getRootDir(getActivity()).getAbsolutePath() + "/noMusicVideo.mp4");
        new File(file.getPath()).delete();

        videoRecorder = new FrameVideoRecorder();
        videoRecorder.listener = new FrameVideoRecorder.RecordListener() {
            @Override
            public void onFrame(int frameIndex, Bitmap frame) {
                // Only frames within the poster's duration at 83 ms each are saved: 2000 ms gives
                // 2000 / 83 = 24 frames, indices 0 to 23.
                int frameDurationMs = 83;
                int maxFrames = duration / frameDurationMs;

                if (frameIndex < maxFrames) {
                    int targetWidth = 320;

                    // Height keeps the frame's ratio at width 320 with integer maths: 1080 by 1440
                    // gives 320 by 426, saved as "0_320_426.raw" for frame 0.
                    int targetHeight = frame.getHeight() * targetWidth / frame.getWidth();

                    Bitmap scaledFrame = Bitmap.createScaledBitmap(frame, targetWidth, targetHeight, true);

                    String outPath = frameDir + "/" + frameIndex + "_" + scaledFrame.getWidth() + "_" + scaledFrame.getHeight() + ".raw";

                    FrameVideoRecorder.saveBitmap(outPath, scaledFrame);
                }
            }

            @Override
            public void onFinished() {
                // Nothing is saved if the screen is gone or no recorder is set.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                if (videoRecorder == null) {
                    return;
                }
                String videoPath = file.getPath();
                // nanoTime gives each output its own name in the video folder.
                final String captionVideoPath = AppDirectories.getVideoDir(getActivity()) + "/" + System.nanoTime() + ".mp4";

                final boolean saved;
                if (audioPath != null && !"".equals(audioPath)) {
                    saved = FrameVideoRecorder.muxAudioAndVideo(getActivity(), audioPath, videoPath, captionVideoPath);
                } else {
                    saved = FileUtils.copyFile(getActivity(), videoPath, captionVideoPath);
                }

                // The screen may have been left while the video was muxed or copied.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The silent video is deleted and the result reported only when a
                        // saveListener is set; a failed save reports null.
                        if (saveListener != null) {
                            new File(file.getPath()).delete();
                            saveListener.onVideoSaved(saved ? captionVideoPath : null);
                        }
                    }
                });
            }
        };

        checkLicense();
        // Licensed users record without the watermark.
        if (licensed) {
            videoRecorder.record(captureLayer, rect, beatMs, file);
            return;
        }
        Bitmap watermark = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.ey);

        // The watermark's top-left is set so its bottom-right sits 12 dp from the canvas's right
        // edge and 10 dp from its bottom.
        int watermarkX = rect.right - DensityUtils.dpToPx(getActivity(), 12.0f) - watermark.getWidth();
        int watermarkY = rect.bottom - DensityUtils.dpToPx(getActivity(), 10.0f) - watermark.getHeight();

        videoRecorder.setWatermark(watermark, watermarkX, watermarkY)
                .record(captureLayer, rect, beatMs, file);
    }

    /**
     * Types 1 and 3 use the stickers' total duration. Type 2 uses the longest animation, each the
     * sum of its frame durations: images of 100 + 200 + 300 and 400 ms give 600.
     */
    private int calcDuration() {
        String posterType = this.posterType;
        int duration = 0;
        if (posterType != null) {
            switch (posterType) {
                case "1":
                case "3":
                    if (stickerManager != null) {
                        duration = stickerManager.getTotalDuration();
                    }
                    break;
                case "2":
                    duration = 0;
                    // A type 2 template without an image list has no animation to measure.
                    if (poster.getPoster_image() == null) {
                        break;
                    }
                    for (Poster.PosterImageBean imageBean : poster.getPoster_image()) {
                        AnimationBean animationBean = imageBean.getAnimation();
                        if (animationBean != null) {
                            int imageDuration = 0;
                            for (Integer dur : animationBean.getDurations()) {
                                imageDuration += dur;
                            }
                            if (imageDuration >= duration) {
                                duration = imageDuration;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // With no duration found a fixed 1992 ms is used, which also keeps roundDuration from
        // dividing by zero.
        if (duration == 0) {
            return 1992;
        }
        return duration;
    }

    // durations under 10 s are stretched to the largest whole multiple that fits in 10 s
    private static int roundDuration(int duration) {
        if (duration >= 10000) {
            return duration;
        }
        // Integer division picks how many whole copies fit: 1992 gives 5 × 1992 = 9960, and 3000
        // gives 3 × 3000 = 9000.
        return 10000 / duration * duration;
    }

    /**
     * Canvas bounds in its parent's coordinates as set by the fit methods; used as the recording
     * area and the watermark anchor.
     */
    private Rect getCanvasRect() {
        int left = canvasLayout.getLeft();
        int top = canvasLayout.getTop();
        int right = left + canvasLayout.getWidth();
        int bottom = top + canvasLayout.getHeight();
        Rect rect = new Rect();
        rect.left = left;
        rect.top = top;
        rect.right = right;
        rect.bottom = bottom;
        return rect;
    }

    public interface VideoSavedListener {
        /** path is null when the video could not be written. */
        void onVideoSaved(String path);
    }

    public interface PosterEditListener {
    }

    /**
     * Applies slider moves live to the sticker under edit, never below 10: progress 4 gives alpha
     * 10, progress 60 gives 60. Moves with no sticker under edit are ignored.
     */
    final class AlphaSeekListener implements SeekBar.OnSeekBarChangeListener {
        AlphaSeekListener() {
        }

        @Override
        @SuppressLint("NewApi")
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int alpha;
            if (editingSticker != null) {
                if (progress < 10) {
                    alpha = 10;
                } else {
                    alpha = progress;
                }
                alphaValue = alpha;
                applyAlpha(alphaValue);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // When the drag ends at the floor, the bar itself is moved to 10 so it matches the
            // applied alpha.
            if (alphaValue == 10) {
                alphaSeekBar.setProgress(10);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * Told of the template path after loadPoster, only when no filter is stored.
     */
    public interface PosterChangeListener {
        void onPathChanged(String path);
    }

    /**
     * Bound to the main looper and holding the fragment weakly, so a queued message does not keep
     * the fragment reachable; once it is collected the message is dropped.
     */
    static final class MainHandler extends Handler {
        WeakReference<PosterFragment> fragmentRef;

        MainHandler(PosterFragment fragment) {
            super(Looper.getMainLooper());
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                final PosterFragment fragment = this.fragmentRef.get();
                if (fragment != null) {
                    // The loading view is hidden first; frames for a template no longer shown, or
                    // whose read failed, are then ignored.
                    fragment.hideLoading();
                    final int animationTemplateId = msg.getData().getInt("templateId");
                    if (animationTemplateId == fragment.templateId) {
                        final Poster.PosterImageBean imageBean = msg.getData().getParcelable("imageBean");
                        if (imageBean != null) {
                            final float scale = msg.getData().getFloat("scale", 1.0f);
                            final byte[][] bytes = imageBean.getByteArray();
                            if (bytes != null) {
                                Activity activity = fragment.getActivity();
                                if (activity != null) {
                                    // handleMessage runs on the UI thread, where the view is added.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                fragment.addFrameAnimation(imageBean, scale, bytes, animationTemplateId);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
