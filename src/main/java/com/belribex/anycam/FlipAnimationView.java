/*
 * Builds a RelativeLayout sized from the screen and a static mode string, holding an ImageView
 * that plays decoded frames beneath a cover view that starts fully transparent. Callers drive the
 * image each frame through updateFrame, which sets its size, centre, rotation and alpha, while
 * flip toggles a horizontal mirror. The two share the saved rotation: while mirrored, later
 * rotations are reflected around the angle captured at the flip, so the image turns the other way.
 */
package com.belribex.anycam;

import android.content.Context;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belribex.anycam.entity.AnimationBean;

import java.io.IOException;
import java.util.List;

public final class FlipAnimationView extends RelativeLayout {

  /**
   * Static, so the last mode passed to any constructor applies to every instance;
   * updateLayoutParams reads it.
   */
  private static String layoutMode = "2";
  public ImageView image;
  public long startTime;
  public long endTime;

  private Context context;
  private String assetPath;
  public AnimationCover cover;

  private float posX;
  private float posY;
  private float rotation;
  private float width;
  private float height;
  private float alpha;
  private float centerX;
  private float centerY;
  private float flipBaseRotation;
  private float flipTargetRotation;

  private boolean isFlipped;
  private boolean isFullWidth;
  private int screenWidth;
  private int screenHeight;
  public float currentRotation;

  private boolean hasAnimated = false;

  public FlipAnimationView(Context context, AnimationCover cover, String assetPath, AnimationBean animation, String layoutMode) {
    super(context);

    isFlipped = false;
    isFullWidth = false;
    currentRotation = 0.0F;
    startTime = 0L;
    endTime = 0L;
    FlipAnimationView.layoutMode = layoutMode;
    this.context = context;
    this.assetPath = assetPath;
    // The screen size must be read before updateLayoutParams, which sizes the view from it.
    readScreenSize();
    updateLayoutParams();

    this.cover = cover;

    image = new ImageView(this.context);
    loadFrames(animation, image);
    // add children
    addView(image);
    addView(this.cover);
    this.cover.setAlpha(0.0F);
  }

  /**
   * Pairs the bytes of each frame index in the bean with its durations; if reading throws
   * IOException or returns null, or any chunk or its data is null, no drawable is set.
   */
  private void loadFrames(AnimationBean animation, ImageView targetView) {
    List<Integer> frameIndexes = animation.getFrames();
    byte[][] frames = new byte[frameIndexes.size()][];
    boolean fail = false;

    try {
      List<WfParser.Chunk> chunks = WfParser.readChunks(context, assetPath, frameIndexes);
      if (chunks != null) {
        int i = 0;
        for (WfParser.Chunk chunk : chunks) {
          if (chunk == null || chunk.data == null) {
            fail = true;
            break;
          }
          frames[i++] = chunk.data;
        }
      } else {
        fail = true;
      }
    } catch (IOException e) {
      fail = true;
    }

    if (fail) {
      frames = null;
    }
    List<Integer> durationList = animation.getDurations();
    int[] durations = new int[durationList.size()];
    for (int i = 0; i < durationList.size(); i++) {
      durations[i] = durationList.get(i);
    }

    if (frames == null) {
      return;
    }
    FrameData durationFrameData = new FrameData(frames, durations);
    targetView.setImageDrawable(new FrameDrawable(durationFrameData));
  }

  /**
   * Sizes the view by layoutMode: "1" gives a screenWidth square; "2" gives a 3:4 width:height
   * box, either full width (1080 wide gives 1440 high) or fitted to the screen height minus 50dp
   * and 170dp; "3" gives full width and three quarters of that in height, centred vertically (1080
   * gives 810); any other value fills the screen.
   */
  private void updateLayoutParams() {
    if (layoutMode.equals("1")) {
      android.widget.RelativeLayout.LayoutParams layoutParams =
          new android.widget.RelativeLayout.LayoutParams(screenWidth, screenWidth);
      setLayoutParams(layoutParams);
      return;
    }
    if (layoutMode.equals("2")) {
      if (isFullWidth) {
        int viewHeight = (screenWidth << 2) / 3;
        android.widget.RelativeLayout.LayoutParams layoutParams =
            new android.widget.RelativeLayout.LayoutParams(screenWidth, viewHeight);
        setLayoutParams(layoutParams);
        return;
      } else {
        int viewHeight = (screenHeight - dpToPx(context, 50F)) - dpToPx(context, 170F);
        android.widget.RelativeLayout.LayoutParams layoutParams =
            new android.widget.RelativeLayout.LayoutParams(viewHeight * 3 / 4, viewHeight);
        setLayoutParams(layoutParams);
        return;
      }
    }
    if (layoutMode.equals("3")) {
      int viewHeight = screenWidth * 3 / 4;
      android.widget.RelativeLayout.LayoutParams layoutParams =
          new android.widget.RelativeLayout.LayoutParams(screenWidth, viewHeight);
      layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
      setLayoutParams(layoutParams);

    } else {
      android.widget.RelativeLayout.LayoutParams layoutParams =
          new android.widget.RelativeLayout.LayoutParams(screenWidth, screenHeight);
      setLayoutParams(layoutParams);
    }
  }

  /**
   * Adds 0.5 before truncating to round to the nearest pixel; 50dp at density 2.625 is 131.25,
   * giving 131.
   */
  private static int dpToPx(Context context, float dp) {
    return (int) (dp * context.getResources()
        .getDisplayMetrics().density + 0.5F);
  }

  /**
   * The Float arguments are unboxed on assignment, so a null throws NullPointerException.
   */
  public final void updateFrame(float posX, float posY, Float rotation, Float width, Float height, Float alpha, Float centerX, Float centerY) {
    this.posX = posX;
    this.posY = posY;
    this.rotation = rotation;
    this.width = width;
    this.height = height;
    this.alpha = alpha;
    this.centerX = centerX;
    this.centerY = centerY;
    if (isFlipped) {
      // Reflects around flipBaseRotation: with a base of 30 and a rotation of 50, the image shows
      // 10.
      image.setRotation(flipBaseRotation - (this.rotation - flipBaseRotation));
    } else {
      image.setRotation(this.rotation);
    }
    setSimVAlph(this.alpha);
    android.widget.RelativeLayout.LayoutParams layoutParams =
        new android.widget.RelativeLayout.LayoutParams((int) this.width, (int) this.height);
    // Margins centre the box on (centerX, centerY): a centre of 300 and a height of 200 give
    // topMargin 200.
    layoutParams.topMargin = (int) this.centerY - (int) this.height / 2;
    layoutParams.leftMargin = (int) this.centerX - (int) this.width / 2;
    image.setLayoutParams(new android.widget.RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    image.setLayoutParams(layoutParams);

    currentRotation = image.getRotation();
  }

  /**
   * The flag toggles before the view call, and any exception, including NoSuchMethodError, is
   * swallowed, so the flag can change even when the view does not. Turning mirroring on saves the
   * current rotation as the base that updateFrame reflects around.
   */
  public final void flip() {
    if (isFlipped) {
      isFlipped = false;
    } else {
      isFlipped = true;
    }
    try {
      if (isFlipped) {
        image.setRotationY(180F);
        flipBaseRotation = rotation;
      } else {
        image.setRotationY(0.0F);
        flipTargetRotation = flipBaseRotation - (rotation - flipBaseRotation);
      }
      return;
    } catch (NoSuchMethodError e) {
      return;
    } catch (Exception e) {
      return;
    }
  }

  /**
   * Alpha arrives on a 0–100 scale, so 50 becomes 0.5; failures are swallowed.
   */
  public final void setSimVAlph(float alpha) {
    try {
      image.setAlpha(alpha / 100.0F);
      return;
    } catch (NoSuchMethodError e) {
      return;
    } catch (Exception e) {
      return;
    }
  }

  private void readScreenSize() {
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    screenWidth = wm.getDefaultDisplay().getWidth();
    screenHeight = wm.getDefaultDisplay().getHeight();
  }

}
