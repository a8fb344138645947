/*
 * Base activity that records the screen size when created, then checks the app signature against
 * an expected value picked by package name and ends the process if it does not match. It wraps
 * touch dispatch and destruction so that some runtime exceptions are logged or dropped instead of
 * crashing. It reports pause and resume to ActionLogger. It also gives subclasses one lazily
 * created loading dialog, which BaseFragment reaches through its host activity.
 */
package com.belribex.anycam;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.util.Locale;

/**
 * <p>
 * Activity基类
 */
public abstract class BaseActivity extends LocaleActivity {

    /**
     * Width in pixels, set once in onCreate; it is 0 before that runs.
     */
    protected int screenWidth;

    private int screenHeight;

    //================================================================================
    // LifeCycle 生命周期
    //================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.initScreenSize();
        // SignatureUtils is initialized here, before verify is called below.
        SignatureUtils.init(this);
        // 校验应用签名，不匹配时结束进程
        String packageName = this.getPackageName();
        String signature;
        // Only com.belribex.commons gets the first expected value; every other package name is
        // checked against the second.
        if (packageName.equals("com.belribex.commons")) {
            signature = "beeccab92296a7a549cd452de92e177e";
        } else {
            signature = "a1c523173d10fec755cfc18416003394";
        }
        if (!SignatureUtils.verify(this, packageName, signature)) {
            // On a mismatch the current process is killed from inside onCreate.
            Process.killProcess(Process.myPid());
        }
    }

    //================================================================================
    // Lifecycle 生命周期
    //================================================================================

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * 获取屏幕宽度和高度
     */
    private void initScreenSize() {
        WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        // The size comes from the default display; if reading it throws any exception, the
        // resource display metrics are used instead.
        try {
            this.screenWidth = wm.getDefaultDisplay().getWidth();
            this.screenHeight = wm.getDefaultDisplay().getHeight();
        } catch (Exception e) {
            DisplayMetrics dm = this.getResources().getDisplayMetrics();
            this.screenWidth = dm.widthPixels;
            this.screenHeight = dm.heightPixels;
        }
    }

    //================================================================================
    // Possible crash workaround 崩溃处理
    //================================================================================

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            // NullPointerException and IndexOutOfBoundsException from the view tree are logged and
            // the event is reported as consumed (true); other exceptions still propagate.
            return super.dispatchTouchEvent(event);
        } catch (NullPointerException e) {
            Log.e("dispatchTouchEvent", "BaseActivity ate NullPointerException.", e);
        } catch (IndexOutOfBoundsException e) {
            Log.e("dispatchTouchEvent", "BaseActivity ate IndexOutOfBoundsException.", e);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // A RuntimeException whose localized message contains AdapterDataSetObserver is swallowed;
        // any other, including one with a null message, is rethrown.
        try {
            super.onDestroy();
        } catch (RuntimeException exception) {
            String message = exception.getLocalizedMessage();
            if (message != null && message.contains("AdapterDataSetObserver")) {
                // 忽略适配器观察者相关的异常
            } else {
                throw exception;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // ActionLogger is told after the framework call, in both onPause and onResume.
        ActionLogger.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionLogger.onResume(this);
    }

    //================================================================================
    // Abstract Method 抽象
    //================================================================================

    protected abstract void initViews();

    protected abstract void bindListeners();

    /**
     * Declared final with an empty body, so subclasses cannot react to locale changes through this
     * method.
     */
    @Override
    public final void applyLocale(Locale locale) {

    }

    //================================================================================
    // LoadingDialog 加载动画
    //================================================================================

    private Dialog loadingDialog;

    private void createLoadingDialog() {
        // The dialog is created at most once per activity and reused on every later show.
        if (loadingDialog != null) {
            return;
        }
        loadingDialog = new MessageDialog(this);
    }

    protected final void showLoading() {
        this.showLoadingDialog(true);
    }

    protected final void showLoadingDialog(boolean cancelable) {
        if (this.loadingDialog == null) {
            this.createLoadingDialog();
        }
        // Cancelability is set again on each show, so showLoading after showLoadingDialog(false)
        // makes the same dialog cancelable again.
        this.loadingDialog.setCancelable(cancelable);
        this.loadingDialog.show();
    }

    protected final void hideLoading() {
        // Does nothing if no dialog has been created yet.
        if (this.loadingDialog == null) {
            return;
        }
        this.loadingDialog.dismiss();
    }
}
