/*
 * Shows where the saved video is stored, previews its first frame, and offers sharing. launch
 * passes the path in the "videoPath" extra. onCreate runs initViews, which finds the views and
 * adds the ad fragment, and then bindListeners. bindListeners reads the path, loads the frame from
 * the raw files in gifImg and wires the share button to ShareHelper.
 */
package com.belribex.anycam;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cameras.livephoto.R;
import com.umeng.socialize.UMShareListener;

import java.io.File;

/**
 * The result screen opened once the edited video is saved.
 */
public class SaveActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The path from the launching intent; it is also what the share button sends.
     */
    private String videoPath;

    private ImageView frameImage;

    private TextView pathText;

    /**
     * The path travels in the "videoPath" extra, which bindListeners reads back.
     */
    public static void launch(Activity activity, String videoPath) {
        Intent intent = new Intent(activity, SaveActivity.class);
        intent.putExtra("videoPath", videoPath);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save);
        initViews();
        bindListeners();
    }

    /**
     * The save interstitial goes below the video; an ad fragment restored after recreation is
     * reused.
     */
    @Override
    protected final void initViews() {
        frameImage = (ImageView) findViewById(R.id.save_frame);
        pathText = (TextView) findViewById(R.id.save_path);
        String tag = AdFragment.class.getName();
        if (findFragment(tag) == null) {
            addFragment(AdFragment.newInstance("save"), R.id.save_ad_container, 0, 0, tag, true);
        }
    }

    @Override
    protected final void bindListeners() {
        // Read here rather than in initViews, because pathText must already be found.
        videoPath = getIntent().getStringExtra("videoPath");
        pathText.setText(videoPath);
        // A null frame leaves the image view empty.
        frameImage.setImageBitmap(loadFirstFrame());
        findViewById(R.id.save_share).setOnClickListener(this);
    }

    /**
     * The video's first frame as the export left it in gifImg: raw pixels named
     * "index_width_height.raw". Null when there is none.
     */
    private Bitmap loadFirstFrame() {
        // listFiles returns null when gifImg is missing or cannot be listed.
        File[] frames = new File(AppDirectories.getRootDir(this), "gifImg").listFiles();
        if (frames == null) {
            return null;
        }
        for (File frame : frames) {
            // "0_720_1280.raw" splits into "0", "720" and "1280": index 0, width 720, height 1280.
            String[] parts = frame.getName().replace(".raw", "").split("_");
            // Only the frame with index 0 is used; names of any other shape are skipped.
            if (parts.length == 3 && parts[0].equals("0")) {
                return FrameVideoRecorder.loadBitmap(frame.getPath(),
                        Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
            }
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        // Shares the video file with the app name and share text through SharePlatform.MORE.
        ShareHelper.share(this, videoPath, getString(R.string.app_name), null,
                getString(R.string.share_text), SharePlatform.MORE, new UMShareListener() {
                    @Override
                    public void onResult(SharePlatform platform) {
                    }

                    @Override
                    public void onError(SharePlatform platform, Throwable throwable) {
                        // Only an error gives feedback; a successful result shows nothing.
                        Toast.makeText(SaveActivity.this, R.string.share_failed, Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
