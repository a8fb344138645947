/*
 * Base fragment that measures the screen size when it is created and forwards the loading-dialog
 * calls to its host activity. Subclasses supply initData and handleClick. The loading methods are
 * no-ops while the fragment has no activity or the activity is finishing.
 */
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

    protected abstract void initData();

    protected abstract void handleClick(View view);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Measured after the superclass call, using the value of getActivity().
        this.initScreenSize();
    }

    protected final void showLoading() {
        Activity activity = getActivity();
        // Skipped while the value of getActivity() is null or finishing. Otherwise it must be a
        // BaseActivity, or the cast throws.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        ((BaseActivity) activity).showLoading();
    }

    protected final void showLoadingNonCancelable() {
        // Same guard as showLoading, but the dialog is shown with cancelable set to false.
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        ((BaseActivity) activity).showLoadingDialog(false);
    }

    protected final void hideLoading() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        ((BaseActivity) activity).hideLoading();
    }

    /**
     * Set in onCreate together with screenHeight; 0 until then.
     */
    public int screenWidth;

    /**
     * 获取屏幕宽度和高度
     */
    private void initScreenSize() {
        // Dereferences getActivity() directly, so onCreate needs the fragment to be attached. It
        // falls back to resource display metrics on any exception.
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        try {
            this.screenWidth = wm.getDefaultDisplay().getWidth();
            this.screenHeight = wm.getDefaultDisplay().getHeight();
        } catch (Exception e) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            this.screenWidth = dm.widthPixels;
            this.screenHeight = dm.heightPixels;
        }
    }
}
