/*
 * Fills a container with sticker views, either from a template file or one animated sticker at a
 * time, in response to broadcasts received while the fragment is resumed. StickerActionReceiver
 * sends a remote URL to downloadSticker, a local sticker file to loadAnimatedSticker and a
 * template file to TemplateLoadTask. That task reads the template JSON off the main thread and
 * hands it to applyTemplate and buildStickers on the main thread. Template stickers are tracked in
 * photos, indexedViews and allViews, user-added ones in stickerViews and stickerPhotos, and the
 * FlipAnimationView wrappers of both in stickerWrappers. handleMessage reacts to numbered messages
 * carrying a cover by removing, flipping or resyncing it and forwarding events to
 * StickerEventListener. handleClick and initData must run, as onCreateView does, before onResume
 * registers the receiver.
 */
package com.belribex.anycam;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.cameras.livephoto.R;
import com.belribex.anycam.entity.AnimatedStickerBean;
import com.belribex.anycam.entity.AnimationBean;
import com.belribex.anycam.entity.TuleEdtData;
import com.belribex.anycam.entity.TuleEdtStickers;
import com.belribex.anycam.entity.BelribexMuban;
import com.belribex.anycam.entity.BelribexPhoto;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements AnimationCover.StickerActionListener so that each cover built here can take this
 * fragment through setCallBack.
 */
public class StickerTemplateFragment extends BaseFragment implements AnimationCover.StickerActionListener {
    private static final String TAG = "aok";
    /**
     * Cap on the sum that getTotalStickerSize computes; addStickerView refuses a new sticker once
     * the sum reaches 10240.
     */
    private static int MAX_TOTAL_SIZE = 10240;
    private RelativeLayout stickerContainer;
    /**
     * Template aspect value read from the JSON scale field, left at 1 when that field is missing
     * or not a number; buildStickers writes it.
     */
    private float scale;
    /**
     * Container height captured at the start of each buildStickers run and used for all of its
     * layout maths; it is 0 if the container has not been laid out yet.
     */
    private int containerHeight;
    /**
     * Holders for covers built from a template, in creation order; the last one is marked current.
     */
    private List<BelribexPhoto> photos;
    /**
     * Sticker entries of the last parsed template; getTotalDuration uses them when no single
     * animated sticker is loaded.
     */
    private List<TuleEdtStickers> stickers;
    /**
     * Holders for stickers added through addStickerView, matched to covers by path when
     * handleMessage removes one.
     */
    private List<BelribexPhoto> stickerPhotos;
    /**
     * Directory taken from the fileSession argument, created in initData and used to build
     * download target paths.
     */
    private String sessionPath;
    private StickerActionReceiver stickerReceiver;
    private IntentFilter receiverFilter;
    /**
     * Covers added through addStickerView only; getTotalStickerSize sums these, so template
     * stickers never count toward the cap.
     */
    private List<View> stickerViews;
    /**
     * Overlay whose visibility setMaskVisible sets.
     */
    private FrameLayout maskLayout;
    /**
     * True means the overlay is hidden; see setMaskVisible.
     */
    private boolean maskVisible;
    /**
     * Animation of the last sticker loaded by loadAnimatedSticker; while it is set,
     * getTotalDuration reports its total instead of the template's.
     */
    private AnimationBean animation;
    /**
     * Handler bound to the thread that constructs the fragment, used for the 500 ms delayed reveal
     * of wrappers.
     */
    private Handler handler;
    /**
     * Identifier from the last broadcast that carried templateId; clearStickers resets it to an
     * empty string.
     */
    public String templateId;
    /**
     * Wrappers of animated template stickers, which buildStickers adds to the container.
     */
    private List<View> loadedViews;
    /**
     * Every FlipAnimationView created here, from templates and from addStickerView; findWrapper
     * searches this list.
     */
    public List<FlipAnimationView> stickerWrappers;
    /**
     * Template covers in the order they were placed into the container.
     */
    public List<View> allViews;
    /**
     * Template covers keyed by their index. A repeated index replaces the earlier cover, and
     * sortViewsByKey later orders the entries by key.
     */
    public Map<Integer, View> indexedViews;
    private String pendingPath;
    private boolean pendingFlag;
    private float pendingScale;
    /**
     * Optional receiver of sticker events; every call site checks it for null.
     */
    StickerEventListener listener;

    /**
     * Starts with empty collections and maskVisible true, so initData hides the overlay.
     */
    public StickerTemplateFragment() {
        stickerViews = new ArrayList<View>();
        stickerPhotos = new ArrayList<BelribexPhoto>();
        maskVisible = true;
        handler = new Handler();
        templateId = "";
        loadedViews = new ArrayList<View>();
        stickerWrappers = new ArrayList<FlipAnimationView>();
        allViews = new ArrayList<View>();
        indexedViews = new LinkedHashMap<Integer, View>();
        pendingPath = null;
        pendingFlag = false;
        pendingScale = 0.0f;
    }

    /**
     * Stores sessionPath under fileSession only when it is non-null; the Bundle is always
     * attached, so initData can read getArguments.
     */
    public static StickerTemplateFragment newInstance(String sessionPath) {
        StickerTemplateFragment instance = new StickerTemplateFragment();
        Bundle args = new Bundle();
        if (sessionPath != null) {
            args.putString("fileSession", sessionPath);
        }
        instance.setArguments(args);
        return instance;
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        View root = layoutInflater.inflate(R.layout.bj, viewGroup, false);
        // handleClick must come first because setMaskVisible in initData uses the maskLayout that
        // handleClick finds, and initData creates the receiver and filter that onResume registers.
        handleClick(root);
        initData();
        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver only handles broadcasts while
        // the fragment is resumed.
        if (stickerReceiver != null) {
            getActivity().unregisterReceiver(stickerReceiver);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        super.onResume();
        // From API 33 a dynamically registered receiver must declare its export state.
        // NOT_EXPORTED keeps broadcasts from other apps out; before 33 the app's signature
        // permission does, as only apps signed like this one hold it.
        if (Build.VERSION.SDK_INT >= 33) {
            getActivity().registerReceiver(stickerReceiver, receiverFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(stickerReceiver, receiverFilter, "com.cameras.livephoto.permission.STICKER_ACTION", null);
        }
    }

    /**
     * Builds the receiver and its filter for a single action string; onResume and onPause both
     * rely on them existing.
     */
    private void initReceiver() {
        stickerReceiver = new StickerActionReceiver();
        receiverFilter = new IntentFilter("cutpaststicker.android.USER_ACTION");
    }

    /**
     * Events raised by handleMessage and addStickerView; the method a message calls is fixed in
     * handleMessage, e.g. code 2 calls onStickerAdded and then onStickerDeleted.
     */
    public static interface StickerEventListener {

        public void onStickerAdded();

        public void onStickerSelected(AnimationCover sticker);

        public void onStickerDeleted(AnimationCover sticker);

        public void onStickersCleared();

        public void onUndo();

        public void onRedo();
    }

    /**
     * Dispatches each broadcast by the first extra present, in the order stickerUrl, stickerPath,
     * templateZipPath, so an intent carrying several extras is handled only once.
     */
    final class StickerActionReceiver extends BroadcastReceiver {
        private StickerActionReceiver() {
        }

        @SuppressLint("NewApi")
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while the activity is gone or finishing are dropped, since
            // every branch needs it for views or files.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            // A URL is downloaded, or taken from the session cache, and then loaded the same way
            // as a stickerPath.
            if (intent.hasExtra("stickerUrl")) {
                String url = intent.getStringExtra("stickerUrl");
                downloadSticker(url);
                return;
            }
            if (intent.hasExtra("stickerPath")) {
                String stickerPath = intent.getStringExtra("stickerPath");
                // templateId changes only when the intent carries one; otherwise the previous
                // value stays.
                if (intent.hasExtra("templateId")) {
                    templateId = intent.getStringExtra("templateId");
                }
                // A sticker file is added on top of whatever is shown; unlike a template, it
                // clears nothing.
                loadAnimatedSticker(stickerPath);
                return;
            }
            if (intent.hasExtra("templateZipPath")) {
                String zipPath = intent.getStringExtra("templateZipPath");
                if (intent.hasExtra("templateId")) {
                    templateId = intent.getStringExtra("templateId");
                }
                loadTemplate(zipPath);
            }
        }
    }

    private void loadTemplate(String wfPath) {
        if (!TextUtils.isEmpty(wfPath) && (!(wfPath.startsWith("file://") || wfPath.startsWith("/")) || new File(wfPath).exists())) {
            BelribexMuban muban = new BelribexMuban();
            muban.setWfPath(wfPath);
            // The template file is read on a background thread, and the result comes back to
            // handleTemplateText on the main thread.
            new TemplateLoadTask().execute(muban);
        }
    }

    private void applyTemplate(String wfPath, String jsonText) {
        int i = 0;
        // This clears every sticker view from the container, including ones added by
        // loadAnimatedSticker, and resets all template state before the new template is built.
        // The id the receiver set belongs to this template, so it outlives the reset.
        String id = templateId;
        clearStickers();
        templateId = id;
        if (loadedViews == null || loadedViews.isEmpty()) {
            loadedViews = new ArrayList();
        } else {
            while (i < loadedViews.size()) {
                stickerContainer.removeView(loadedViews.get(i));
                i++;
            }
            loadedViews = new ArrayList();
        }
        // Only text containing version is parsed; any other text leaves the container cleared and
        // empty, because clearStickers has already run.
        if (jsonText.contains("version")) {
            buildStickers(jsonText, wfPath);           //模板解析
        }
    }

    private static TuleEdtData parseTuleEdtData(String jsonText) {
        return new Gson().fromJson(jsonText, TuleEdtData.class);
    }

    /**
     * Lays out every template sticker in two passes. The first pass turns each entry's frame,
     * bounds, angle and alpha into an AnimationCover keyed by index; the second adds the covers to
     * the container in ascending index order. A sticker with fewer than four bounds values, or
     * without a decodable image, ends the method before the second pass, so nothing from this
     * template is added.
     */
    @SuppressLint("NewApi")
    private void buildStickers(String jsonText, String wfPath) {  //模板解析
        final String filePath = wfPath;
        if (!filePath.startsWith("file://")) {
            filePath.startsWith("/");
        }
        TuleEdtData tuleEdtData = parseTuleEdtData(jsonText);
        containerHeight = stickerContainer.getHeight();
        float scale = 1.0f;
        try {
            // scale stays 1 if the field is missing or not numeric.
            scale = Float.valueOf(tuleEdtData.getScale());
        } catch (Exception e) {
        }
        this.scale = scale;
        // a is 40 over scale, and b is a truncated, times scale. When 40/scale is whole, e.g.
        // scale 2, a = 20 and b = 40, so a < b and height becomes screenWidth/2 while width stays
        // screenWidth; scale 0.5 gives a = 80, b = 40 and width = containerHeight/2.
        float a = 40.0f / scale;
        float b = ((int) a) * scale;
        float stepY = 0.0f;
        float stepX;
        // Centre the template area inside the container according to its aspect ratio
        if (scale >= 1.0f) {
            // For scale 2 on a 1080-wide screen and a 1500-high container, the area is 540 high
            // and stepY = (1500 - 540) / 2 = 480.
            float fitHeight = this.screenWidth / scale;
            stepY = (this.containerHeight - fitHeight) / 2.0f;
            stepX = 0.0f;
        } else {
            float fitWidth = this.containerHeight * scale;
            stepX = (this.screenWidth - fitWidth) / 2.0f;
        }
        float width = this.screenWidth;
        if (a > b) {
            width = (this.containerHeight * b) / a;
        }
        float height = this.containerHeight;
        if (a < b) {
            height = (this.screenWidth * a) / b;
        }
        // A square template uses the full screen width for both sides, since a equals b and
        // neither branch above changed anything.
        if (scale == 1.0f) {
            height = width;
        }
        // When getIdDelBackground is "1", both axes use screenWidth divided by andscreen, or by
        // screen when andscreen is empty.
        if (tuleEdtData.getIdDelBackground() != null && tuleEdtData.getIdDelBackground().equals("1")) {
            float screenUnit = this.screenWidth / Float.valueOf(tuleEdtData.getScreen());
            width = tuleEdtData.getAndscreen() != null && !tuleEdtData.getAndscreen().equals("")
                    ? this.screenWidth / Float.valueOf(tuleEdtData.getAndscreen()) : screenUnit;
            height = width;
        }
        // screenSize is the divisor for paramScale, taken from andscreen when it is present and
        // from screen otherwise.
        int screenSize = Integer.valueOf(tuleEdtData.getScreen());
        if (tuleEdtData.getAndscreen() != null && !tuleEdtData.getAndscreen().equals("")) {
            screenSize = Integer.valueOf(tuleEdtData.getAndscreen());
        }
        // paramSize is the on-screen width of the template area: the screen width, or
        // containerHeight * scale when the template is narrower than square.
        float paramSize = this.screenWidth;
        if (scale < 1.0f) {
            paramSize = this.containerHeight * scale;
        }
        stickers = tuleEdtData.getStickers();
        if (stickers != null && !stickers.isEmpty()) {
            // Each entry yields at most one cover, which is recorded in both photos and
            // indexedViews.
            for (int i = 0; i < stickers.size(); i++) {
                TuleEdtStickers tuleEdtSticker = stickers.get(i);
                if (this.photos == null) {
                    this.photos = new ArrayList();
                }
                new BitmapFactory.Options().inJustDecodeBounds = true;
                boolean takePhoto = tuleEdtSticker.isEnable();
                // Frame and bounds arrive as brace-wrapped lists such as {{10, 20}, {100, 50}};
                // stripping spaces and braces and splitting on commas gives 10, 20, 100, 50.
                String[] frames = tuleEdtSticker.getFrame().replace(" ", "").replace("{", "").replace("}", "").split(",");
                String[] boundsValues = tuleEdtSticker.getBounds().replace(" ", "").replace("{", "").replace("}", "").split(",");
                if (boundsValues.length < 4) {
                    return;
                }
                Float.parseFloat(frames[0]);
                Float.parseFloat(frames[1]);
                Float.parseFloat(frames[2]);
                Float.parseFloat(frames[3]);
                if (!boundsValues[2].equals("0")) {
                    Float.parseFloat(boundsValues[2]);
                    Float.parseFloat(boundsValues[3]);
                }
                float left = Float.parseFloat(frames[0]);
                float top = Float.parseFloat(frames[1]);
                float viewWidth = Float.parseFloat(frames[2]);
                float viewHeight = Float.parseFloat(frames[3]);
                // A non-zero bounds width overrides the frame size for the image size, while the
                // frame size still sets the centre offset below.
                if (!boundsValues[2].equals("0")) {
                    viewWidth = Float.parseFloat(boundsValues[2]);
                    viewHeight = Float.parseFloat(boundsValues[3]);
                }
                // paramScale and ratio hold the same pixels-per-unit value, e.g. 1080 / 375 =
                // 2.88.
                float paramScale = paramSize / screenSize;
                double ratio = (double) paramSize / screenSize;
                Bitmap bitmap;
                // Animated stickers get an empty ALPHA_8 bitmap of the view size as a placeholder.
                // Their frames are drawn by FlipAnimationView from the template file. Static stickers are
                // decoded from chunk type 3 using their data_id.
                if (tuleEdtSticker.getAnimation() != null) {
                    bitmap = Bitmap.createBitmap((int) viewWidth, (int) viewHeight, Bitmap.Config.ALPHA_8);
                } else {
                    int stickerId = tuleEdtSticker.getData_id();
                    try {
                        WfParser.Chunk chunk = WfParser.findChunk(getActivity(), filePath, 3, stickerId);
                        if (chunk != null) {
                            bitmap = decodeSampledBitmap(chunk.data, viewWidth, viewHeight);
                        } else {
                            bitmap = null;
                        }
                    } catch (IOException e) {
                        bitmap = null;
                    }
                }
                if (bitmap == null) {
                    return;
                }
                bitmap.setHasAlpha(true);
                // Alpha is a fraction given as text and scaled to percent, e.g. 0.5 gives 50; an
                // empty value keeps full opacity at 100.
                int alpha = 100;
                if (tuleEdtSticker.getAlpha() != null && !tuleEdtSticker.getAlpha().equals("")) {
                    alpha = (int) (new Float(tuleEdtSticker.getAlpha()) * 100.0f);
                }
                // The image width is divided by this before scaling, e.g. viewWidth 250 gives 2,
                // and at ratio 2.88 the target width is 125 * 2.88 = 360 px.
                float sampleSize = computeSampleSize(viewWidth, viewHeight);
                Bitmap scaled = scaleBitmap(bitmap, viewWidth / sampleSize, ratio);
                AnimationCover animationCover;
                if (scaled != null) {
                    float frameWidth = Float.parseFloat(frames[2]);
                    float frameHeight = Float.parseFloat(frames[3]);
                    // The cover sits at the frame's centre: left and top are scaled by the area
                    // size, shifted by the centring offsets, and moved by half the frame size in
                    // pixels. The angle text is in radians and is converted to degrees.
                    animationCover = new AnimationCover("", getActivity(), scaled, (int) (left * width + stepX + frameWidth * ratio / 2.0d),
                            (int) (top * height + stepY + frameHeight * ratio / 2.0d),
                            (float) toDegrees(Double.valueOf(tuleEdtSticker.getAngle())), sampleSize, sampleSize,
                            viewWidth * paramScale, viewHeight * paramScale, alpha, takePhoto);
                    // The tag keeps the AnimationBean, which is null for static stickers; the
                    // second pass casts it back for FlipAnimationView.
                    animationCover.setTag(tuleEdtSticker.getAnimation());
                    animationCover.setViewAlpha(alpha);
                    if (tuleEdtSticker.getAnimation() != null) {
                        animationCover.animated = true;
                    }
                } else {
                    animationCover = null;
                }
                if (animationCover != null) {
                    animationCover.setCallBack(this);
                    // A later sticker with the same index replaces this entry, so only one cover
                    // per index reaches the container, though photos keeps both.
                    indexedViews.put(tuleEdtSticker.getIndex(), animationCover);
                    BelribexPhoto belribexPhoto = new BelribexPhoto();
                    belribexPhoto.setPhotoId("-1");
                    belribexPhoto.setPhotoName("fromMuban");
                    belribexPhoto.setCover(animationCover);
                    this.photos.add(belribexPhoto);
                    // Marks only the newest template cover as current and redraws every cover so
                    // the change shows.
                    if (this.photos != null && this.photos.size() > 0) {
                        for (int j = 0; j < this.photos.size(); j++) {
                            if (j == this.photos.size() - 1) {
                                this.photos.get(j).getCover().isCurrent = true;
                                this.photos.get(j).getCover().postInvalidate();
                            } else {
                                this.photos.get(j).getCover().isCurrent = false;
                                this.photos.get(j).getCover().postInvalidate();
                            }
                        }
                    }
                }
            }
        }

        // Covers come in ascending index order, so a higher index is added later and drawn above a
        // lower one.
        for (Map.Entry<Integer, View> entry : sortViewsByKey().entrySet()) {
            View next = entry.getValue();
            final AnimationCover cover = (AnimationCover) next;
            // Animated covers are shown through a FlipAnimationView wrapper that is tracked in
            // stickerWrappers and loadedViews. Static covers are added to the container directly.
            // In both cases allViews holds the cover itself.
            if (cover.animated) {
                final FlipAnimationView animatedWrapper = new FlipAnimationView(getActivity(), cover, filePath, (AnimationBean) cover.getTag(), "4");
                stickerWrappers.add(animatedWrapper);
                stickerContainer.addView(animatedWrapper);
                loadedViews.add(animatedWrapper);
                animatedWrapper.setVisibility(View.GONE);
                // The wrapper stays hidden until this runs 500 ms later; refreshWrapper then reads
                // the cover's position, size and rotation to place it. Nothing happens if the
                // activity is gone or finishing by then.
                handler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        if (getActivity() == null || getActivity().isFinishing() || cover == null) {
                            return;
                        }
                        animatedWrapper.setVisibility(View.VISIBLE);
                        refreshWrapper(cover);
                    }
                }, 500L);
            } else {
                stickerContainer.addView(next);
            }
            allViews.add(next);
        }
    }

    /**
     * Syncs an animated cover's wrapper to the cover. The centre is the cover's top and left plus
     * half its image height and width, and it is passed with the rotation, view size, alpha and
     * position; static covers have no wrapper, so nothing happens for them.
     */
    private void refreshWrapper(AnimationCover animationCover) {
        if (animationCover != null) {
            FlipAnimationView wrapper = findWrapper(animationCover);
            if (wrapper != null) {
                AnimationCover cover = wrapper.cover;
                if (cover.imageView != null && cover.imageView != null) {
                    float centerY = cover.getTop() + (cover.imageView.getHeight() / 2);
                    float centerX = cover.getLeft() + (cover.imageView.getWidth() / 2);
                    wrapper.updateFrame(centerY, centerX, cover.rotation, cover.getViewWidth(), cover.getViewHeight(), Float.valueOf(cover.alpha), cover.position.x, cover.position.y);
                }
            }
        }
    }

    /**
     * Linear search of stickerWrappers by cover equality; it returns the last match, or null for a
     * static cover or a cover without a wrapper.
     */
    private FlipAnimationView findWrapper(AnimationCover animationCover) {
        FlipAnimationView frameView = null;
        if (animationCover.animated) {
            for (int i = 0; i < stickerWrappers.size(); i++) {
                if (stickerWrappers.get(i).cover.equals(animationCover)) {
                    frameView = stickerWrappers.get(i);
                }
            }
        }
        return frameView;
    }

    /**
     * Returns a copy of indexedViews ordered by ascending key. The keys are sorted in place, each
     * key being swapped past every larger one before it: 3, 1, 2 becomes 1, 3, 2 and then 1, 2, 3.
     * The map is then rebuilt by looking up each sorted key.
     */
    private Map<Integer, View> sortViewsByKey() {
        Integer[] keys = new Integer[indexedViews.size()];
        int i = 0;
        for (Map.Entry<Integer, View> entry : indexedViews.entrySet()) {
            int keyValue = entry.getKey();
            entry.getValue();
            keys[i] = keyValue;
            i++;
        }
        for (int j = 0; j < keys.length; j++) {
            for (int k = 0; k < j; k++) {
                if (keys[j] < keys[k]) {
                    // Exchanges keys[j] and keys[k] with three XORs; k is always below j, so the
                    // two slots always differ.
                    keys[j] = keys[j] ^ keys[k];
                    keys[k] = keys[k] ^ keys[j];
                    keys[j] = keys[j] ^ keys[k];
                }
            }
        }
        Map<Integer, View> sorted = new LinkedHashMap<>();
        for (int j = 0; j < keys.length; j++) {
            for (Map.Entry<Integer, View> entry : indexedViews.entrySet()) {
                int keyValue = entry.getKey();
                View view = entry.getValue();
                if (keys[j] == keyValue) {
                    sorted.put(keyValue, view);
                }
            }
        }
        return sorted;
    }

    private static Bitmap scaleBitmap(Bitmap bitmap, float size, double ratio) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Both factors work out to size * ratio / width, so the aspect ratio is kept and the target
        // width is size * ratio. For example, size = 200 and ratio = 2.88 turn a 400 x 300 bitmap
        // into 576 x 432.
        float scaleX = (float) (size * ratio) / width;
        float scaleY = (float) ((float) height / width * size * ratio) / height;
        new Matrix().postScale(scaleX, scaleY);
        // Scaling by exactly 1 returns the same bitmap without a copy.
        if (scaleX == 1.0f && scaleY == 1.0f) {
            return bitmap;
        }
        int scaledWidth = (int) (width * scaleX);
        int scaledHeight = (int) (height * scaleY);
        Bitmap scaled = null;
        try {
            scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
        } catch (OutOfMemoryError e) {
            scaled = null;
        } catch (Exception e) {
            scaled = null;
        }
        if (scaled != null) {
            try {
                bitmap.recycle();
                bitmap = null;
            } catch (Exception e) {
            }
        }
        // The original is recycled only after a new bitmap exists; if scaling threw, the original
        // is returned unchanged.
        if (scaled == null) {
            scaled = bitmap;
        }
        return scaled;
    }

    /**
     * Decodes an image chunk in two steps: a bounds-only decode first, then a full ARGB_8888
     * decode. Returns null if the options cannot be created, if the bounds decode throws, or if
     * every full decode runs out of memory.
     */
    private Bitmap decodeSampledBitmap(byte[] data, Float viewWidth, Float viewHeight) {
        BitmapFactory.Options options = null;
        try {
            options = new BitmapFactory.Options();
        } catch (OutOfMemoryError e) {
        } catch (Exception e) {
        }
        if (options == null) {
            return null;
        }
        options.inJustDecodeBounds = true;
        try {
            BitmapLoader.decodeByteArray(data, options);
        } catch (OutOfMemoryError e) {
            return null;
        } catch (Exception e) {
            return null;
        }
        int outWidth = options.outWidth;
        int outHeight = options.outHeight;
        options.inJustDecodeBounds = false;
        if (outWidth > this.screenWidth) {
            options.inSampleSize = 2;
        } else if (outWidth > (this.screenWidth / 5) * 4) {
            options.inSampleSize = 2;
        }
        if (outHeight > this.screenWidth) {
            options.inSampleSize = 2;
        } else if (outHeight > (this.screenWidth / 5) * 4) {
            options.inSampleSize = 2;
        }
        if (viewWidth >= (this.screenWidth / 5) * 4 || viewHeight >= (this.screenWidth / 5) * 4) {
            options.inSampleSize = 2;
        }
        options.inSampleSize = 1;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPurgeable = true;
        options.inInputShareable = true;
        Bitmap bitmap;
        // On out-of-memory, retry with growing sample sizes
        try {
            // The first full decode uses sample size 1; after that, sizes 3, 5, 7 and 9 are tried
            // in turn, and the result is null once size 9 also runs out of memory.
            bitmap = BitmapLoader.decodeByteArray(data, options);
        } catch (OutOfMemoryError oomAt1) {
            try {
                options.inSampleSize = 3;
                bitmap = BitmapLoader.decodeByteArray(data, options);
            } catch (OutOfMemoryError oomAt3) {
                try {
                    options.inSampleSize = 5;
                    bitmap = BitmapLoader.decodeByteArray(data, options);
                } catch (OutOfMemoryError oomAt5) {
                    try {
                        options.inSampleSize = 7;
                        bitmap = BitmapLoader.decodeByteArray(data, options);
                    } catch (OutOfMemoryError oomAt7) {
                        try {
                            options.inSampleSize = 9;
                            bitmap = BitmapLoader.decodeByteArray(data, options);
                        } catch (OutOfMemoryError oomAt9) {
                            bitmap = null;
                        }
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Template angles are stored in radians; e.g. 1.5708 becomes about 90 degrees.
     */
    private static double toDegrees(double radians) {
        return (180.0d * radians) / Math.PI;
    }

    /**
     * Returns 1 when both sides are below 100. Otherwise it returns width/100 truncated when the
     * width is at least 100, e.g. 250 gives 2, or else height/100, e.g. 80 by 350 gives 3.
     */
    private static int computeSampleSize(float width, float height) {
        int i = 1;
        if (width < 100.0f && height < 100.0f) {
            return 1;
        }
        if (width >= 100.0f) {
            return (int) (width / 100.0f);
        }
        if (height >= 100.0f) {
            i = (int) (height / 100.0f);
        }
        return i;
    }

    /**
     * Drops all template and sticker state and every child of the container, wrappers included,
     * and resets templateId to empty; applyTemplate calls it before building a template.
     */
    public final void clearStickers() {
        this.stickerViews = new ArrayList();
        this.loadedViews = new ArrayList();
        this.stickers = null;
        this.animation = null;
        this.stickerWrappers = new ArrayList();
        this.templateId = "";
        if (this.photos != null && !this.photos.isEmpty()) {
            for (int i = 0; i < this.photos.size(); i++) {
                this.stickerContainer.removeView(this.photos.get(i).getCover());
            }
        }
        if (this.stickerContainer != null) {
            this.stickerContainer.removeAllViews();
        }
        this.photos = new ArrayList();
        this.allViews = new ArrayList();
        this.indexedViews = new LinkedHashMap();
        this.photos = new ArrayList();
    }

    /**
     * Uses the file in the session directory when one already exists for this URL. Otherwise, if
     * the app is authorized, it downloads the sticker to that path and loads it.
     */
    private void downloadSticker(String url) {
        String localPath = StickerBroadcast.buildStickerPath(sessionPath, url);
        if (new File(localPath).exists()) {
            loadAnimatedSticker(localPath);
            return;
        }
        // Without authorization nothing is downloaded, so only a file already in the session
        // directory can be used.
        if (!BelribexApplication.isAuthorized()) {
            Toast.makeText(getActivity(), R.string.bk, Toast.LENGTH_SHORT).show();
            return;
        }
        showLoading();
        // The callback is given localPath as its target; a 2xx response loads the saved file, and
        // any other status shows a message with the status code.
        FileDownloader.download(url, new HttpCallback.FileDownloadCallback(localPath) {

            @Override
            public final void onSuccess(int code, Object response) {
                handleResponse(code, (File) response);
            }

            @Override
            public final void onFailure(IOException ex) {
                // Both callbacks check for the activity first, because the download may finish
                // after the fragment has left it.
                if (getActivity() == null) {
                    return;
                }
                hideLoading();
                if (ex instanceof SocketTimeoutException) {
                    // A socket timeout gets its own message, and any other IO failure gets the
                    // general one.
                    Toast.makeText(getActivity(), R.string.bi, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), R.string.bk, Toast.LENGTH_SHORT).show();
                }
            }

            private void handleResponse(int statusCode, File file) {
                if (getActivity() == null) {
                    return;
                }
                hideLoading();
                if (statusCode >= 200 && statusCode < 300) {
                    if (file != null) {
                        loadAnimatedSticker(file.getPath());
                    }
                } else {
                    String msg = getActivity().getString(R.string.ct);
                    Toast.makeText(getActivity(), msg + ": " + statusCode, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The flag reads inverted: true hides the overlay and false shows it.
     */
    private void setMaskVisible(boolean visible) {
        maskVisible = visible;
        if (maskVisible) {
            maskLayout.setVisibility(View.GONE);
        } else {
            maskLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before layout the container reports width 0, so the screen width is used instead.
     */
    private int getContainerWidth() {
        int width = stickerContainer.getWidth();
        if (width == 0) {
            return screenWidth;
        }
        return width;
    }

    @Override
    public final void handleClick(View root) {
        maskLayout = (FrameLayout) root.findViewById(R.id.ci);
        // An empty listener makes the overlay consume clicks, so views behind it get none while it
        // is visible.
        maskLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
            }
        });
        initContainer(root);
    }

    private void initContainer(View root) {
        stickerContainer = (RelativeLayout) root.findViewById(R.id.gz);
    }

    @Override
    public final void initData() {
        setMaskVisible(maskVisible);
        // A missing fileSession argument leaves sessionPath null and creates no directory.
        if (getArguments().getString("fileSession") != null) {
            sessionPath = getArguments().getString("fileSession");
            // mkdirs creates the session directory, along with any missing parents.
            new File(sessionPath).mkdirs();
        }
        initReceiver();
    }

    /**
     * Reads the sticker's JSON from chunk type 1 with id 1, takes the first frame's size from
     * chunk type 4 through a bounds-only decode, and adds an empty ALPHA_8 cover of that size,
     * whose frames FlipAnimationView draws. Does nothing for an empty path or JSON that cannot be
     * read.
     */
    public final void loadAnimatedSticker(String stickerPath) {
        if (stickerPath == null || stickerPath.equals("")) {
            return;
        }
        AnimatedStickerBean animatedStickerBean = null;
        try {
            WfParser.Chunk chunk = WfParser.findChunk(getActivity(), stickerPath, 1, 1);
            if (chunk != null) {
                byte[] data = chunk.data;
                if (data != null) {
                    // new String decodes the bytes with the platform charset, which is UTF-8 on
                    // Android.
                    animatedStickerBean = new Gson().fromJson(new String(data), AnimatedStickerBean.class);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (animatedStickerBean == null) {
            return;
        }
        // Kept so that getTotalDuration can report this sticker's length.
        animation = animatedStickerBean.getAnimation();
        // These 50 dp defaults are used only if the first frame cannot be read or decoded.
        int width = DensityUtils.dpToPx(getActivity(), 50.0f);
        int height = DensityUtils.dpToPx(getActivity(), 50.0f);
        try {
            WfParser.Chunk frame = WfParser.findChunk(getActivity(), stickerPath, 4, animatedStickerBean.getAnimation().getFrames().get(0));
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            if (frame != null && frame.data != null) {
                BitmapLoader.decodeByteArray(frame.data, options);
            }
            if (options.outWidth > 0 && options.outHeight > 0) {
                width = options.outWidth;
                height = options.outHeight;
            }
        } catch (IOException e) {
        }
        Bitmap layerBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        addStickerView(animatedStickerBean.getAnimation(), stickerPath, layerBitmap);
    }

    /**
     * Builds a cover sized from 50 dp and the container width, wraps it in a FlipAnimationView
     * that is added hidden to the container, and records it in stickerPhotos, stickerWrappers and
     * stickerViews. Once the size cap is reached, it shows a toast and creates nothing.
     */
    private void addStickerView(AnimationBean animation, String stickerPath, Bitmap layerBitmap) {
        if (getTotalStickerSize() >= MAX_TOTAL_SIZE) {
            Toast.makeText(getActivity(), "T^T贴纸过多！请删减后重试", Toast.LENGTH_SHORT).show();
            return;
        }
        final AnimationCover cover = new AnimationCover(stickerPath, getActivity(), layerBitmap, DensityUtils.dpToPx(getActivity(), 50.0f), getContainerWidth());
        cover.animated = true;
        cover.setCallBack(this);
        BelribexPhoto photo = new BelribexPhoto();
        photo.setPhotoPath(stickerPath);
        photo.setCover(cover);
        stickerPhotos.add(photo);
        final FlipAnimationView wrapper = new FlipAnimationView(getActivity(), cover, stickerPath, animation, "4");
        stickerWrappers.add(wrapper);
        stickerContainer.addView(wrapper);
        wrapper.setVisibility(View.GONE);
        // Reveals and syncs the wrapper after 500 ms, in the same way buildStickers does for
        // template stickers.
        handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                if (getActivity() == null || getActivity().isFinishing() || cover == null) {
                    return;
                }
                wrapper.setVisibility(View.VISIBLE);
                refreshWrapper(cover);
            }
        }, 500L);
        // Adding the cover to stickerViews makes it count toward the next size check.
        stickerViews.add(cover);
        if (listener != null) {
            listener.onStickerAdded();
        }
    }

    /**
     * Each counted sticker adds its longer side. An unrotated, fully opaque cover uses its image
     * file's size. Any other cover uses its on-screen bounds. The result is 0 when there is no
     * sticker.
     */
    private int getTotalStickerSize() {
        if (stickerViews == null || stickerViews.isEmpty()) {
            return 0;
        }
        int total = 0;
        for (int i = 0; i < stickerViews.size(); i++) {
            if (stickerViews.get(i) instanceof AnimationCover) {
                AnimationCover cover = (AnimationCover) stickerViews.get(i);
                if (cover.alpha == 100 && cover.rotation == 0.0f) {
                    List<Integer> size = BitmapLoader.getImageSizeFromContext(getActivity(), cover.path);
                    if (size.get(0) >= size.get(1)) {
                        total += size.get(0);
                    } else {
                        total += size.get(1);
                    }
                } else {
                    // Entries 2 minus 0 and 3 minus 1 of getLeftAndTop give the on-screen width
                    // and height; e.g. 10, 20, 210, 120 gives 200 by 100 and adds 200.
                    int width = cover.getLeftAndTop().get(2) - cover.getLeftAndTop().get(0);
                    int height = cover.getLeftAndTop().get(3) - cover.getLeftAndTop().get(1);
                    if (width >= height) {
                        total += width;
                    } else {
                        total += height;
                    }
                }
            }
        }
        return total;
    }

    /**
     * Forwards an alpha value to the cover's wrapper; for a static cover, or if an exception is
     * thrown, nothing changes.
     */
    public final void setStickerAlpha(int progress, AnimationCover cover) {
        try {
            FlipAnimationView wrapper = findWrapper(cover);
            if (wrapper != null) {
                wrapper.setSimVAlph(progress);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Reacts to a numbered message whose obj is the affected AnimationCover: 5 removes it, 17
     * flips its wrapper, 44 resyncs its wrapper, and 2, 23, 33 and 34 only notify the listener.
     */
    @Override
    public final void handleMessage(Message message, int what) {
        switch (what) {
            case 2:
                if (listener != null) {
                    listener.onStickerAdded();
                    listener.onStickerDeleted((AnimationCover) message.obj);
                }
                break;
            // Removes a cover. For a user-added cover it finds the last position in stickerViews,
            // drops the stickerPhotos entry with the same path, and then removes the wrapper, or
            // the cover itself, from the container.
            case 5: {
                if (listener != null) {
                    listener.onStickersCleared();
                }
                if (stickerViews != null && !stickerViews.isEmpty()) {
                    int viewIndex = -1;
                    for (int i = 0; i < stickerViews.size(); i++) {
                        View loadedView = stickerViews.get(i);
                        if (stickerViews.get(i).equals(message.obj)
                                || (loadedView instanceof FlipAnimationView) && ((FlipAnimationView) loadedView).cover.equals(message.obj)) {
                            viewIndex = i;
                        }
                    }
                    int photoIndex = -1;
                    if (!(stickerPhotos == null || stickerPhotos.isEmpty() || viewIndex == -1)) {
                        for (int i = 0; i < stickerPhotos.size(); i++) {
                            if (stickerViews.get(viewIndex) instanceof AnimationCover) {
                                BelribexPhoto belribexPhoto = stickerPhotos.get(i);
                                AnimationCover cover = (AnimationCover) stickerViews.get(viewIndex);
                                // The match is by path, so when two stickers were loaded from one
                                // file, the last matching holder is removed.
                                if (belribexPhoto.getPhotoPath().equals(cover.path)) {
                                    photoIndex = i;
                                }
                            }
                        }
                    }
                    if (photoIndex != -1) {
                        stickerPhotos.remove(photoIndex);
                    }
                    if (viewIndex != -1) {
                        FlipAnimationView wrapper = findWrapper((AnimationCover) message.obj);
                        if (wrapper != null) {
                            stickerContainer.removeView(wrapper);
                        } else {
                            stickerContainer.removeView(stickerViews.get(viewIndex));
                        }
                        stickerViews.remove(viewIndex);
                    }
                }
                // A second lookup removes the wrapper even when the cover is not in stickerViews,
                // as happens for template stickers.
                FlipAnimationView removedWrapper = findWrapper((AnimationCover) message.obj);
                if (removedWrapper != null) {
                    stickerContainer.removeView(removedWrapper);
                }
                // For a template cover, the holder is dropped from photos and its wrapper from
                // loadedViews; a static cover is removed from the container directly.
                if (photos != null && !photos.isEmpty()) {
                    int photoIndex = -1;
                    for (int i = 0; i < photos.size(); i++) {
                        if (photos.get(i).getCover().equals(message.obj)) {
                            photoIndex = i;
                        }
                    }
                    if (photoIndex != -1) {
                        FlipAnimationView wrapper = findWrapper(photos.get(photoIndex).getCover());
                        if (wrapper != null) {
                            stickerContainer.removeView(wrapper);
                            loadedViews.remove(wrapper);
                        } else {
                            stickerContainer.removeView(photos.get(photoIndex).getCover());
                        }
                        photos.remove(photoIndex);
                        return;
                    }
                    return;
                }
                return;
            }
            // Only animated covers have a wrapper that can be flipped.
            case 17:
                FlipAnimationView flipWrapper = findWrapper((AnimationCover) message.obj);
                if (flipWrapper != null) {
                    flipWrapper.flip();
                    return;
                }
                return;
            case 23:
                if (listener != null) {
                    listener.onStickerSelected((AnimationCover) message.obj);
                    return;
                }
                return;
            case 33:
                if (listener != null) {
                    listener.onUndo();
                    return;
                }
                return;
            case 34:
                if (listener != null) {
                    listener.onRedo();
                    return;
                }
                return;
            // After the listener is told, the wrapper is resynced to the cover's current geometry.
            case 44:
                if (listener != null) {
                    listener.onStickerDeleted((AnimationCover) message.obj);
                }
                refreshWrapper((AnimationCover) message.obj);
                getTotalStickerSize();
                return;
            default:
                return;
        }
    }

    @Override
    public final void onLocaleChanged(Locale locale) {
        super.onLocaleChanged(locale);
    }

    /**
     * A loaded single sticker takes precedence: the result is the sum of its durations, e.g. 100,
     * 100, 200 gives 400. Otherwise the longest template sticker's sum is returned, and 0 when
     * there are no template stickers or none is animated.
     */
    public final int getTotalDuration() {
        int total = 0;
        if (animation != null) {
            for (Integer duration : animation.getDurations()) {
                total += duration;
            }
            return total;
        }
        if (stickers == null || stickers.isEmpty()) {
            return 0;
        }
        total = 0;
        for (TuleEdtStickers sticker : stickers) {
            AnimationBean anim = sticker.getAnimation();
            if (anim != null) {
                int stickerTotal = 0;
                for (Integer duration : anim.getDurations()) {
                    stickerTotal += duration;
                }
                if (stickerTotal >= total) {
                    total = stickerTotal;
                }
            }
        }
        return total;
    }

    /**
     * Reads a template's JSON text in the background and applies it on the main thread; wfPath is
     * set in the background step and read in onPostExecute.
     */
    final class TemplateLoadTask extends AsyncTask {
        String wfPath;

        private TemplateLoadTask() {
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return readTemplateText(params);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread, so applyTemplate can change views.
            handleTemplateText((String) result);
        }

        /**
         * This returns null when the activity is gone, when the argument is not a BelribexMuban, or
         * when chunk 1/1 is missing or unreadable.
         */
        private String readTemplateText(Object... paramVarArgs) {
            if (getActivity() == null) {
                return null;
            }
            BelribexMuban belribexMuban = null;
            try {
                belribexMuban = (BelribexMuban) paramVarArgs[0];
            } catch (Exception e) {

            }
            if (belribexMuban != null) {
                wfPath = belribexMuban.getWfPath();
            }
            try {
                // Chunk type 1 with id 1 holds the template JSON, the same chunk
                // loadAnimatedSticker reads for a single sticker.
                WfParser.Chunk chunk = WfParser.findChunk(getActivity(), wfPath, 1, 1);

                if (chunk != null) {
                    byte[] bs = chunk.data;
                    if (bs != null) {
                        return new String(bs);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        private void handleTemplateText(String jsonText) {
            // The fragment may have detached while the file was being read, in which case the
            // result is dropped.
            if (getActivity() == null) return;
            if (jsonText != null && !jsonText.isEmpty()) {
                applyTemplate(wfPath, jsonText);
            }
        }
    }
}
