package com.belribex.anycam;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

/**
 * <p>
 * Fragment基类
 */
public abstract class BaseFragment extends CommonFragment {

    protected int screenHeight;

    public abstract void initData();

    public abstract void handleClick(View view);

    @Override
    public final void ʻ(Bundle savedInstanceState) {
        super.ʻ(savedInstanceState);
        // Measured after the superclass call, using the value of ˋ().
        this.initScreenSize();
    }

    protected final void showLoading() {
        Activity activity = ˋ();
        // Skipped while the value of ˋ() is null or finishing. Otherwise it must be a
        // BaseActivity, or the cast throws.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        ((BaseActivity) activity).showLoading();
    }

    protected final void showLoadingNonCancelable() {
        Activity activity = ˋ();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        ((BaseActivity) activity).showLoadingDialog(false);
    }

    protected final void hideLoading() {
        Activity activity = ˋ();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        ((BaseActivity) activity).hideLoading();
    }

    public int screenWidth;

    /**
     * 获取屏幕宽度和高度
     */
    private void initScreenSize() {
        // Same fallback as BaseActivity: the display metrics are used if the window manager call
        // throws.
        WindowManager wm = (WindowManager) ˋ().getSystemService(Context.WINDOW_SERVICE);
        try {
            this.screenWidth = wm.getDefaultDisplay().getWidth();
            this.screenHeight = wm.getDefaultDisplay().getHeight();
        } catch (Exception e) {
            DisplayMetrics dm = ˎ().getDisplayMetrics();
            this.screenWidth = dm.widthPixels;
            this.screenHeight = dm.heightPixels;
        }
    }
}
