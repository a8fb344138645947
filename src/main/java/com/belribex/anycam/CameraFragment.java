/*
 * Runs a camera preview screen: it builds the view, wires buttons for capture, camera switch,
 * gallery, thumbnail, flash and tap-to-focus, and drives the CameraPreview through resume, pause
 * and destroy. Camera setup happens in the CameraStateCallback methods: onCameraOpened configures
 * CameraController, binds the preview surface and starts the preview, and it sets isActive, which
 * gates flash changes until onCameraClosed clears it. A capture is throttled to one per two
 * seconds, cropped when not square, saved under a "capture" folder, and its path is handed to the
 * listener. Mask views around the preview are sized once, after the first layout pass.
 */
package com.belribex.anycam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.support.constraint.ConstraintLayout;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.cameras.livephoto.R;
import com.belribex.camera.CameraPreview;

import java.io.IOException;

public class CameraFragment extends BaseFragment implements View.OnClickListener, CameraController.CameraStateCallback {

    private int previewWidth;
    private CameraPreview cameraPreview;
    private View focusFrame;
    private int previewHeightPx;
    private DisplayMetrics displayMetrics;
    private View topMask;
    private View bottomMask;
    private View leftMask;
    private View rightMask;

    private int previewHeight;

    private long lastCaptureTime;
    private ImageView flashButton;
    private ImageView shutterButton;
    private int flashMode;
    private View bottomBar;
    private float[] aspectRatios = new float[] { 1.0f, 1.33f, 0.75f, 1.78f, 0.5625f };
    private int aspectIndex = 0;
    /**
     * True from onCameraOpened until onCameraClosed; toggleFlash and setFlashMode do nothing while
     * it is false.
     */
    private boolean isActive;
    /**
     * Holds the openFrontCamera flag from the last open; when true the flash button is hidden.
     */
    private boolean hideControls;

    /** 当前路径 */
    private String capturedPath;

    /**
     * 相机操作事件监听器接口
     */
    public interface PhotoActionListener {
        /** 打开相册 */
        void onGalleryOpen();

        /** 保存照片 */
        void onPhotoSaved(String capturedPath);
    }

    /**
     * Receives gallery-open and photo-saved events; when null, both events are dropped.
     */
    PhotoActionListener listener;

    private ImageView switchCameraButton;

    @Override public final View onCreateView(LayoutInflater inflater, ViewGroup container) {

        View rootView = inflater.inflate(R.layout.b7, container, false);
        // Must be read before handleClick, because initCameraPreview sizes the tap-to-focus view
        // from displayMetrics.widthPixels.
        displayMetrics = getResources().getDisplayMetrics();

        handleClick(rootView);

        return rootView;
    }

    @Override public void onResume() {
        super.onResume();
        // Assumes the fragment is attached, since getActivity() is dereferenced without a check.
        keepScreenOn(true);
        if (cameraPreview != null) {
            cameraPreview.onResume();
            // Any running preview is stopped before the same camera id is reopened, and passing
            // this makes onCameraOpened and onCameraClosed run here.
            cameraPreview.stopPreview();
            cameraPreview.openCamera(cameraPreview.getCameraId(), this);
        }
    }

    @Override public void onPause() {
        super.onPause();
        keepScreenOn(false);
        if (cameraPreview != null) {
            cameraPreview.onPause();
            cameraPreview.stopPreview();
            // The flag is true until this fragment has saved a photo, because capturedPath stays
            // set after the first successful capture.
            cameraPreview.release(capturedPath == null);
        }
    }

    @Override public final void onDestroyView() {
        super.onDestroyView();
        if (cameraPreview != null) {
            cameraPreview.destroy();
        }
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
        case R.id.b5:
            takePicture();
            break;
        case R.id.b_:
            cameraPreview.switchCamera();
            break;
        // This is the thumbnail view that handleClick fills with the latest gallery image; the
        // cast assumes the host activity is MainActivity.
        case R.id.e9:
            if (getActivity() != null) {
                ((MainActivity) getActivity()).showCameraFragment();
            }
            break;
        case R.id.b6:
            if (listener != null) {
                listener.onGalleryOpen();
            }
            break;
        case R.id.b7:
            toggleFlash();
            break;
        case R.id.b8:
            // Tap-to-focus; the focus result is ignored.
            CameraController.autoFocus(new Camera.AutoFocusCallback() {
                @Override public void onAutoFocus(boolean success, Camera camera) {
                }
            });
            break;

        default:
            break;

        }
    }

    private void toggleFlash() {
        if (!isActive) {
            return;
        }
        // The button only switches between modes 0 and 3, so successive taps go 0, 3, 0.
        flashMode = (flashMode == 0) ? 3 : 0;

        setFlashMode(flashMode);
    }

    /**
     * Ignored until onCameraOpened sets isActive, and again after onCameraClosed clears it. Any
     * nonzero mode shows icon level 1.
     */
    private void setFlashMode(int mode) {
        if (!isActive) {
            return;
        }
        flashMode = mode;
        CameraController.setFlashMode(flashMode);
        if (flashMode == 0) {
            flashButton.setImageLevel(0);
        } else {
            flashButton.setImageLevel(1);
        }
    }

    @Override public final void onCameraOpened(boolean openFrontCamera) {
        // Set before the early return, so it is true even when there is no activity or view and
        // the rest of the setup is skipped.
        isActive = true;

        Context context = getActivity();

        if (context == null || getView() == null) {
            return;
        }

        // CameraController is configured in a fixed order before the preview starts: activity,
        // prepare, preview size taken from its own getPreviewSize, then auto focus mode.
        CameraController.setActivity(getActivity());
        CameraController.prepareCamera();
        CameraController.setPreviewSize(CameraController.getPreviewSize());
        CameraController.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

        hideControls = openFrontCamera;

        if (hideControls) {
            flashButton.setVisibility(View.GONE);
        } else {
            flashButton.setVisibility(View.VISIBLE);
        }

        // Flash is reset to off on every open, including after a camera switch; because isActive
        // is already true, the call takes effect.
        setFlashMode(0);

        // The surface has to be bound before startPreview so frames have somewhere to go.
        CameraController.setPreviewSurface(cameraPreview.previewSurface);
        CameraController.startPreview();

        previewHeight = cameraPreview.getHeight();
        // A view that has not been laid out yet reports 0, so the screen height is used instead;
        // width falls back the same way.
        if (previewHeight == 0) {
            previewHeight = screenHeight;
        }

        previewWidth = cameraPreview.getWidth();
        if (previewWidth == 0) {
            previewWidth = screenWidth;
        }

    }

    @Override public final void onCameraClosed() {
        isActive = false;
    }

    private void keepScreenOn(boolean on) {
        if (on) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override protected final void handleClick(View rootView) {
        initCameraPreview(rootView);
        // The focus frame's top and width later define the crop square in cropToFrame.
        focusFrame = rootView.findViewById(R.id.b4);

        rootView.findViewById(R.id.b6).setOnClickListener(this);
        switchCameraButton = (ImageView) rootView.findViewById(R.id.b_);
        switchCameraButton.setOnClickListener(this);
        flashButton = (ImageView) rootView.findViewById(R.id.b7);
        flashButton.setOnClickListener(this);
        // Level 0 shows drawable cy (flash off) and level 1 shows cx, following the order the
        // levels are added.
        LevelDrawableBuilder.create().addLevel(getContext(), R.drawable.cy).addLevel(getContext(), R.drawable.cx).into(flashButton);

        shutterButton = (ImageView) rootView.findViewById(R.id.b5);
        shutterButton.setOnClickListener(this);
        ImageView btn = (ImageView) rootView.findViewById(R.id.e9);
        btn.setOnClickListener(this);

        // If no latest image path is found, the thumbnail keeps its layout default.
        String path = GalleryUtils.getLatestImagePath(getActivity());
        if (path != null) {
            Glide.with(getActivity()).load(path).centerCrop().dontAnimate().into(btn);
        }

        bottomBar = rootView.findViewById(R.id.l8);

        // The masks are found after initCameraPreview registers its layout listener; this works
        // because the listener runs only after layout, by which time these fields are set.
        topMask = rootView.findViewById(R.id.kv);
        bottomMask = rootView.findViewById(R.id.kw);
        leftMask = rootView.findViewById(R.id.kx);
        rightMask = rootView.findViewById(R.id.ku);

    }

    private void initCameraPreview(View rootView) {
        int width = displayMetrics.widthPixels;
        // A 9:16 height for the screen width; for example, a width of 1080 gives 1080 * 1280 / 720
        // = 1920.
        int height = width * 1280 / 720;

        cameraPreview = (CameraPreview) rootView.findViewById(R.id.b9);

        // The surface buffer is fixed at 720x1280, whatever size the view is.
        cameraPreview.getHolder().setFixedSize(720, 1280);

        cameraPreview.initPreview();

        // Lay out the masks once the preview has its final height
        cameraPreview.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override public void onGlobalLayout() {
                        // The listener removes itself on the first call, so the masks are sized
                        // once and later layout changes do not resize them.
                        cameraPreview.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        previewHeightPx = cameraPreview.getHeight();
                        layoutViews();
                    }
                });

        View clickToFocusView = rootView.findViewById(R.id.b8);
        clickToFocusView.setOnClickListener(this);
        ViewGroup.LayoutParams lp = clickToFocusView.getLayoutParams();
        lp.width = width;
        lp.height = height;
        clickToFocusView.setLayoutParams(lp);
    }

    private void takePicture() {

        // Taps less than 2000 ms after the last accepted capture are ignored, and only accepted
        // taps reset the timer; taps at 0, 1500 and 2100 ms capture at 0 and 2100.
        if ((System.currentTimeMillis() - lastCaptureTime) < 2000) { // 间隔时间太快
            return;
        }
        lastCaptureTime = System.currentTimeMillis();

        cameraPreview.takePicture(new CameraPreview.PictureCallback() {
            @Override public void onPictureTaken(Bitmap bitmap) {
                // A detached fragment or a finishing activity means nothing is saved and the
                // listener is not called.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                String tempPath = AppDirectories.getStorageDir(getActivity()).getAbsolutePath() + "/capture";

                try {
                    FileUtils.prepareDirectory(tempPath);
                } catch (IOException e) {
                    // no folder to save into: nothing is saved and the listener is not called
                    return;
                }

                // Square bitmaps are saved unchanged; any other shape is cropped to the
                // focus-frame square.
                if (bitmap.getWidth() != bitmap.getHeight()) {
                    // Crop the image
                    bitmap = cropToFrame(bitmap);
                }

                // Setting capturedPath here also changes the release flag passed in onPause.
                capturedPath = CameraPreview.saveBitmap(tempPath, bitmap);

                if (listener != null) {
                    listener.onPhotoSaved(capturedPath);
                }

            }
        });
    }

    private Bitmap cropToFrame(Bitmap bitmap) {
        // The crop square starts at x 0 and at the frame's top, with the frame's width as its
        // side, in view pixels; a frame 1080 wide at top 300 gives Rect(0, 300, 1080, 1380).
        int width = focusFrame.getWidth();

        // 计算裁剪区域
        int left = 0;
        int top = focusFrame.getTop();
        int wh = focusFrame.getWidth();
        return cropBitmap(bitmap, focusFrame.getWidth(), new Rect(left, top, width + left, wh + top));
    }

    /**
     * 裁剪图像
     *
     * @param bitmap 原图
     * @param wh 裁剪框尺寸大小
     * @param rect 裁剪区域
     * @return 裁剪后的图像
     */
    private static Bitmap cropBitmap(Bitmap bitmap, int wh, Rect rect) {

        // 如果传入的图像为空
        if (null == bitmap) {
            return null;
        }

        // 放大缩小比
        float scale = (float) wh / bitmap.getWidth();

        // The scaled region must lie inside the bitmap, or Bitmap.createBitmap throws
        // IllegalArgumentException.
        return Bitmap.createBitmap(bitmap, (int) (rect.left / scale), (int) (rect.top / scale),
                (int) (rect.width() / scale), (int) (rect.height() / scale), null, false);

    }

    private void sizeView(View view, int minWidth) {
        ConstraintLayout.LayoutParams params =
                (ConstraintLayout.LayoutParams) view.getLayoutParams();

        // The width of a 16:9 image shown at the preview height; half of the leftover screen
        // width, rounded up, becomes the mask size. With previewHeightPx 1920 and screenWidth
        // 1200, width is 1080 and leftWidth is ceil(60) = 60.
        float width = previewHeightPx / 1.7777778f;
        int leftWidth = (int) Math.ceil((screenWidth - width) / 2.0f);

        params.width = leftWidth;
        // The params object is changed in place, so the sizes reach the view only when it is laid
        // out again.
        params.height = minWidth + leftWidth;
    }

    private void layoutViews() {
        int minWidth = 0;

        // Each mask gets width leftWidth and height leftWidth plus minWidth, which here adds
        // nothing.
        sizeView(topMask, minWidth);
        sizeView(bottomMask, minWidth);
        sizeView(leftMask, minWidth);
        sizeView(rightMask, minWidth);
        float wm = (screenWidth - screenWidth) / 2;
        int minWidths = (int) wm;
        sizeView(leftMask, minWidths);
        sizeView(rightMask, minWidths);

    }

    @Override protected final void initData() {
    }
}
