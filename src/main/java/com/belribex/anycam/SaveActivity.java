package com.belribex.anycam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The result screen opened once the edited video is saved.
 */
public class SaveActivity extends BaseActivity {

    private String videoPath;

    public static void launch(Activity activity, String videoPath) {
        Intent intent = new Intent(activity, SaveActivity.class);
        intent.putExtra("videoPath", videoPath);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        bindListeners();
    }

    @Override
    protected final void initViews() {
        // TODO(area H): the result screen's layout: video preview, GIF export, share buttons
    }

    @Override
    protected final void bindListeners() {
        videoPath = getIntent().getStringExtra("videoPath");
        // TODO(area H): play videoPath and share it through ShareHelper.share
    }
}
