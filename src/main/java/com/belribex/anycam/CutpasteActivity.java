/*
 * Runs the photo editing screen: a preview fragment sits beside filter, overlay-list, music and
 * template-picker fragments, and the result is exported as a video. launch passes a picture path
 * and an optional PosterBean. onCreate finds the views, reattaches listeners to restored dialogs
 * and fragments, then bindListeners creates or finds each fragment by its class-name tag and wires
 * callbacks that keep the activity fields (templatePath, filterName, musicPath, currentFilter) in
 * step with the preview. Choosing a template fans out to the preview, music and filter fragments,
 * with music and filter indexes parsed from underscore-separated path segments. Back presses close
 * open panels first, then show an ad dialog or an exit confirmation depending on the ad type
 * loaded by loadAd, and saving exports through the preview fragment before SaveActivity opens.
 */
package com.belribex.anycam;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cameras.livephoto.R;
import com.belribex.anycam.binding.PaymentActivity;
import com.belribex.anycam.entity.ApiAdInfo;
import com.belribex.anycam.entity.ApiAdResult;
import com.belribex.anycam.entity.PosterBean;
import com.belribex.entity.FilterData;
import com.belribex.entity.FilterInfo;

import java.io.File;

/**
 * Handles clicks for the back, save and three tab views, and serves as the LicenseChecker login
 * listener that requestLicense passes along.
 */
public class CutpasteActivity extends BaseActivity implements View.OnClickListener, LicenseChecker.LoginListener {

    private static final String TAG = CutpasteActivity.class.getName();
    /**
     * Set only by AdResponseHandler, to "1" or "2"; it stays null until a response arrives, and
     * while null handleBackWithAd goes straight to the exit dialog.
     */
    private String adType;
    /**
     * Interstitial data, filled only for response type "1"; it is saved in onSaveInstanceState so
     * a restored ad dialog's click handler still has it.
     */
    private ApiAdInfo adInfo;
    private String templatePath; // 当前模版路径
    /**
     * Also read by the exit listener's onCancel to dismiss the dialog, so it must point at the
     * dialog that is showing.
     */
    ConfirmFragment exitDialog;
    /**
     * -1 means no tab chosen yet, so the first selectTab call always repaints; 1 is filter, 2
     * overlay, 3 music.
     */
    private int currentTab = -1;
    private String picPath; // 裁剪页面的图片
    private FilterFragment.FilterListener filterListener; //滤镜的处理实现类
    private String musicPath = null; // 选中音乐路径
    private String musicName = null; // 选中音乐名称
    private String filterName = null; // 选中滤镜名称
    /**
     * Cached result of refreshVipState; false until the first check.
     */
    private boolean vipUser = false; // 是否付费用户
    private ImageView backButton, saveButton; // 返回, 编辑后保存
    private TextView filterTab, overlayTab, musicTab; // 滤镜Tab, 贴纸Tab, 配乐Tab
    private View overlayTabView, musicTabView, overlayBadge, musicBadge;
    private boolean firstFilterSelection = true; //第一次加载滤镜
    private FilterInfo selectedFilterInfo; //选中的滤镜资源信息
    private FilterData currentFilter; //当前选中的滤镜
    private PosterBean selectedTemplate; //选择的贴纸

    private TemplateFragment templateFragment;
    private PosterFragment previewFragment;
    ConfirmFragment.ConfirmListener exitListener;
    AdDialog.AdDialogListener adDialogListener;
    private PosterListFragment overlayFragment;
    private MusicFragment musicFragment;
    AdDialog adDialog;
    public FilterFragment filterFragment;

    /**
     * Puts selectedFilter explicitly as null, so readers of that extra get null, and applies a
     * transition animation pair for the switch into this screen.
     */
    public static void launch(Activity activity, String picPath, PosterBean posterBean) {
        Intent intent = new Intent(activity, CutpasteActivity.class);
        intent.putExtra("picPath", picPath);
        intent.putExtra("selectedTemplate", posterBean);
        intent.putExtra("selectedFilter", (Parcelable) null);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.a3, R.anim.a_);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A failed check finishes the activity before any view is inflated, so none of the later
        // setup runs.
        if (!validateIntent(savedInstanceState)) {
            finish();
            return;
        }
        if (savedInstanceState != null) {
            // The ad of an ad dialog the FragmentManager restores, for its click handler.
            adInfo = (ApiAdInfo) savedInstanceState.getSerializable("adInfo");
        }
        // Order matters: initViews needs the inflated layout, bindListeners needs the views found
        // by initViews, and loadAd comes last so its result only affects later back presses.
        setContentView(R.layout.a1);
        initViews();
        bindListeners();
        loadAd();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the read in onCreate so adInfo survives recreation together with a restored
        // ad dialog.
        outState.putSerializable("adInfo", adInfo);
    }


    /**
     * Checks the picPath extra only when the activity is being recreated from saved state; on a
     * fresh launch it returns true without reading the intent. During recreation an empty path
     * fails, and any other path is judged by ImageUtils.checkPicPath.
     */
    private boolean validateIntent(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return true;
        }
        Intent intent = getIntent();
        String picPath = intent.getStringExtra("picPath");
        if (TextUtils.isEmpty(picPath)) {
            return false;
        } else {
            return ImageUtils.checkPicPath(this, picPath, false);
        }
    }

    @Override
    protected final void initViews() {
        backButton = (ImageView) findViewById(R.id.b1);
        saveButton = (ImageView) findViewById(R.id.b2);
        filterTab = (TextView) findViewById(R.id.jd);
        overlayTab = (TextView) findViewById(R.id.jy);
        musicTab = (TextView) findViewById(R.id.jj);
        overlayTabView = findViewById(R.id.fl);
        musicTabView = findViewById(R.id.fc);
        overlayBadge = findViewById(R.id.f5);
        musicBadge = findViewById(R.id.ef);

        // After recreation the FragmentManager restores dialogs and fragments, but their listener
        // fields are plain references, so they are reattached here to callbacks bound to this new
        // activity instance.
        FragmentManager manager = getSupportFragmentManager();
        adDialog = (AdDialog) manager.findFragmentByTag(AdDialog.class.getName());
        exitDialog = (ConfirmFragment) manager.findFragmentByTag(ConfirmFragment.class.getName());
        if (adDialog != null) {
            adDialog.listener = createAdDialogListener();
        }
        if (exitDialog != null) {
            exitDialog.listener = createExitListener();
        }

        templateFragment = (TemplateFragment) manager.findFragmentByTag(TemplateFragment.class.getName());
        // A restored template picker that was visible is hidden, and its listener is rebound
        // whether it was visible or not.
        if (templateFragment != null) {
            if (isTemplateVisible(templateFragment)) {
                setTemplateVisible(false);
            }
            bindTemplateListener();
        }
    }

    /**
     * Repaints all three tab labels with the unselected color and icon, then paints only the
     * chosen one as selected. Asking for the current tab returns early. A value other than 1, 2 or
     * 3 leaves all three unselected.
     */
    private void selectTab(int tab) {
        if (currentTab == tab) {
            return;
        }
        currentTab = tab;

        // Reset filter tab
        filterTab.setTextColor(Color.parseColor("#ff494f61"));
        Drawable filterIcon = ContextCompat.getDrawable(this, R.drawable.d_);
        // setCompoundDrawables needs explicit bounds; using the drawable's minimum size draws the
        // icon at its intrinsic size above the text.
        filterIcon.setBounds(0, 0, filterIcon.getMinimumWidth(), filterIcon.getMinimumHeight());
        filterTab.setCompoundDrawables(null, filterIcon, null, null);

        // Reset overlay tab
        overlayTab.setTextColor(Color.parseColor("#ff494f61"));
        Drawable overlayIcon = ContextCompat.getDrawable(this, R.drawable.db);
        overlayIcon.setBounds(0, 0, overlayIcon.getMinimumWidth(), overlayIcon.getMinimumHeight());
        overlayTab.setCompoundDrawables(null, overlayIcon, null, null);

        // Reset music tab
        musicTab.setTextColor(Color.parseColor("#ff494f61"));
        Drawable musicIcon = ContextCompat.getDrawable(this, R.drawable.dd);
        musicIcon.setBounds(0, 0, musicIcon.getMinimumWidth(), musicIcon.getMinimumHeight());
        musicTab.setCompoundDrawables(null, musicIcon, null, null);

        // Select current tab
        switch (tab) {
            case 1:
                filterTab.setTextColor(Color.parseColor("#ff6060e5"));
                Drawable filterIconSelected = ContextCompat.getDrawable(this, R.drawable.da);
                filterIconSelected.setBounds(0, 0, filterIconSelected.getMinimumWidth(), filterIconSelected.getMinimumHeight());
                filterTab.setCompoundDrawables(null, filterIconSelected, null, null);
                break;
            case 2:
                overlayTab.setTextColor(Color.parseColor("#ff6060e5"));
                Drawable overlayIconSelected = ContextCompat.getDrawable(this, R.drawable.dc);
                overlayIconSelected.setBounds(0, 0, overlayIconSelected.getMinimumWidth(), overlayIconSelected.getMinimumHeight());
                overlayTab.setCompoundDrawables(null, overlayIconSelected, null, null);
                break;
            case 3:
                musicTab.setTextColor(Color.parseColor("#ff6060e5"));
                Drawable musicIconSelected = ContextCompat.getDrawable(this, R.drawable.de);
                musicIconSelected.setBounds(0, 0, musicIconSelected.getMinimumWidth(), musicIconSelected.getMinimumHeight());
                musicTab.setCompoundDrawables(null, musicIconSelected, null, null);
                break;

            default:
                break;
        }
    }

    @Override
    protected final void bindListeners() {
        // Runs on every onCreate that passes validation, including recreation, so the launch
        // counter rises each of those times.
        countLaunchAndPrompt();

        picPath = getIntent().getStringExtra("picPath");
        selectedTemplate = getIntent().getParcelableExtra("selectedTemplate");
        // templatePath is later read by saveVideo through PosterAdapter2.parseIdFromPath for
        // analytics.
        templatePath = PosterAdapter2.resolveLocalPath(this, selectedTemplate);
        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        filterTab.setOnClickListener(this);
        overlayTabView.setOnClickListener(this);
        musicTabView.setOnClickListener(this);

        // 加载滤镜
        showFilterFragment();

        // 加载背景音乐page
        showMusicFragment();

        // 加载预览控件
        showPreviewFragment(picPath, selectedTemplate);

        // 加载模板列表
        showOverlayFragment(null);

        // 根据跳转过来的路径判断默认加载效果
        if (selectedTemplate != null) {
            // A template passed in opens the filter tab; otherwise the overlay tab opens.
            // selectTab only restyles the labels, while showTabPanels shows the matching fragment
            // and hides the other two.
            selectTab(1);
            showTabPanels(1);
        } else {
            selectTab(2);
            showTabPanels(2);
        }

        AppInitializer.init(this);
        // Badges follow flags stored by AppInitializer; they are cleared in onClick when switching
        // to the tab and when an overlay is chosen.
        if (AppInitializer.isOverlayBadgeVisible()) {
            this.overlayBadge.setVisibility(View.VISIBLE);
        } else {
            this.overlayBadge.setVisibility(View.INVISIBLE);
        }
        AppInitializer.init(this);
        if (AppInitializer.isMusicBadgeVisible()) {
            this.musicBadge.setVisibility(View.VISIBLE);
        } else {
            this.musicBadge.setVisibility(View.INVISIBLE);
        }

        // Removes any leftover gifImg export directory from an earlier run.
        clearGifCache();

        // 延迟选择模板所配的音乐
        if (selectedTemplate != null) {
            // The Handler binds to this thread's looper and runs after 500 ms. It resolves the
            // template path again and selects music by the fourth underscore segment, skipping
            // when the path is null or no music fragment exists.
            new Handler().postDelayed(new Runnable() {
                @Override
                public final void run() {
                    String templatePath = PosterAdapter2.resolveLocalPath(CutpasteActivity.this, selectedTemplate);
                    if (null != templatePath && musicFragment != null) {
                        int musicIndex = parseMusicIndex(templatePath);
                        musicFragment.selectMusicById(musicIndex); // 选择音乐
                    }
                }
            }, 500L);
        }
    }

    /**
     * Deletes <root>/gifImg and ignores any exception, so a missing directory does no harm;
     * saveVideo calls this and then recreates the directory empty.
     */
    private void clearGifCache() {
        String str = AppDirectories.getRootDir(this).getAbsolutePath() + "/gifImg";
        try {
            FileUtils.deleteDirectory(str);
        } catch (Exception localException) {
        }
    }


    /**
     * Increments the stored launch count for every user, then returns for VIP users. Other users
     * get PaymentActivity with "auto" only when the new count is exactly 2 and AppInitializer
     * reports no payment screen shown yet. Example: a stored 1 becomes 2 and prompts; a stored 2
     * becomes 3 and does not.
     */
    private void countLaunchAndPrompt() {
        refreshVipState();
        AppInitializer.init(this);
        int launchCount = AppInitializer.getLaunchCount() + 1;
        AppInitializer.init(this);
        AppInitializer.setLaunchCount(launchCount);

        if (vipUser) {
            return;
        }

        // 第二次进入编辑页面时支付
        if (launchCount == 2 && !vipUser) {
            AppInitializer.init(this);
            if (!AppInitializer.hasShownPayment()) {
                PaymentActivity.launch(this, "auto");
            }
        }
    }

    /**
     * Sets vipUser from LicenseChecker.check; countLaunchAndPrompt, loadAd and handleBackWithAd
     * each call this right before reading vipUser.
     */
    private void refreshVipState() {
        boolean isVip = LicenseChecker.check(this, "YOUR_APP_ID", "YOUR_APP_SECRET");
        if (vipUser != isVip) {
            vipUser = isVip;
        }
    }

    @Override
    public void onClick(View v) {
        // The overlay and music cases hide that tab's badge and store it as shown, but only when
        // the badge is visible and the user is switching in from another tab.
        switch (v.getId()) {
            case R.id.b1: //返回
                onBackPressed();
                return;
            case R.id.b2: //保存
                // Save stays disabled until saveVideo's listener fires, or until saveVideo finds
                // no preview fragment, so a second export can't start while one runs.
                this.saveButton.setEnabled(false);
                saveVideo();
                return;
            case R.id.fl: //贴纸
                if (currentTab != 2 && overlayBadge.getVisibility() == View.VISIBLE) {
                    overlayBadge.setVisibility(View.INVISIBLE);
                    AppInitializer.init(this);
                    AppInitializer.setOverlayBadgeShown(false);
                }

                selectTab(2);
                showTabPanels(2);
                return;
            case R.id.fc: //背景音乐
                if (currentTab != 3 && musicBadge.getVisibility() == View.VISIBLE) {
                    musicBadge.setVisibility(View.INVISIBLE);
                    AppInitializer.init(this);
                    AppInitializer.setMusicBadgeShown(false);
                }

                selectTab(3);
                showTabPanels(3);
                break;
            case R.id.jd: //滤镜
                selectTab(1);
                showTabPanels(1);
                return;
        }
    }

    /**
     * Shows one of the filter, overlay and music panels and hides the others. Each set…Visible
     * helper creates its fragment when it is null and then returns without toggling it.
     */
    private void showTabPanels(int tab) {
        switch (tab) {
            case 1: //滤镜
                setOverlayVisible(false);
                setFilterVisible(true);
                setMusicVisible(false);
                return;
            case 2: //贴纸
                setOverlayVisible(true);
                setFilterVisible(false);
                setMusicVisible(false);
                return;
            case 3: //配乐
                setOverlayVisible(false);
                setFilterVisible(false);
                setMusicVisible(true);
                return;
        }
    }

    /**
     * Back closes layers in order: an open template picker, then the filter's effect panel, and
     * only then the exit flow. The activity itself only finishes through super.onBackPressed in
     * the dialog listeners.
     */
    @Override
    public void onBackPressed() {
        if (isTemplateVisible(templateFragment)) {
            setTemplateVisible(false);
            return;
        }
        if (filterFragment != null && filterFragment.isEffectPanelShown()) {
            filterFragment.toggleEffectPanel();
            return;
        }
        handleBackWithAd(adType);
    }

    /**
     * Only non-VIP users request the quit-edit ad; AdResponseHandler stores the result in adType
     * and adInfo for the next back press.
     */
    private void loadAd() {
        refreshVipState();
        if (vipUser) {
            return;
        }
        new AdRequester(this).requestQuitPicEditAd(new AdResponseHandler());
    }

    /**
     * Unauthorized apps and a null adType show the exit confirmation. For "1", the ad dialog
     * appears only when the ad-quit setting is "true", the user is not VIP and adInfo is loaded;
     * in every other "1" case the exit dialog shows. Every "2" path ends in the exit dialog, and
     * any other adType returns without showing anything.
     */
    private void handleBackWithAd(String adType) {
        if (BelribexApplication.isAuthorized()) {
            refreshVipState();

            if (adType != null) {
                switch (adType) {
                    case "1":
                        if (UserPrefs2.adQuitPicEdit.equals("true") && !vipUser) {
                            if (adInfo != null) {
                                showAdDialog();
                                return;
                            }
                            break;
                        }
                        showExitDialog();
                        return;
                    case "2":
                        if (WelcomeActivity.permissionsGranted && UserPrefs2.adQuitPicEdit.equals("true") && !vipUser) {
                            break;
                        }
                        showExitDialog();
                        return;
                    default:
                        return;
                }
                showExitDialog();
                return;
            }
        }
        showExitDialog();
    }

    // 播放出退出对话框
    private void showExitDialog() {
        // 记录统计信息
        AnalyticsInit.trackSafely(this, "edit_exit_pop_up", "无广告");

        // Reuses a dialog already registered under the class-name tag and always reattaches the
        // listener, so a restored or repeated dialog still finishes this activity; the isShowing
        // check stops it from being shown twice.
        String tag = ConfirmFragment.class.getName();
        exitDialog = (ConfirmFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (exitDialog == null) {
            exitDialog = ConfirmFragment.newInstance(getString(R.string.cb), getString(R.string.cc), getString(R.string.c_));
        }

        exitDialog.listener = createExitListener();
        if (!exitDialog.isShowing()) {
            exitDialog.show(getSupportFragmentManager(), tag);
        }
    }

    private void showAdDialog() {
        AnalyticsInit.trackSafely(this, "edit_exit_pop_up", "广告");

        String tag = AdDialog.class.getName();
        adDialog = (AdDialog) getSupportFragmentManager().findFragmentByTag(tag);
        if (adDialog == null) {
            // adInfo is non-null here because handleBackWithAd only calls this after checking it.
            adDialog = AdDialog.newInstance(AdDialog.TYPE_IMAGE, adInfo.getImage());
        }

        adDialog.listener = createAdDialogListener();
        if (!adDialog.isShowing()) {
            adDialog.show(getSupportFragmentManager(), tag);
        }
    }

    /**
     * The listener is also kept in a field. onAffirm calls the superclass onBackPressed directly,
     * so this class's override and its dialog flow are skipped and the activity closes. Exceptions
     * from logging are ignored so they can't block the exit.
     */
    private AdDialog.AdDialogListener createAdDialogListener() {
        this.adDialogListener = new AdDialog.AdDialogListener() {
            @Override
            public final void onAffirm() {
                try {
                    ActionLogger.track(CutpasteActivity.this, "edit_exit");
                } catch (Exception ignored) {
                }

                CutpasteActivity.super.onBackPressed();
            }

            @Override
            public final void onCancel() {
                adDialog.dismiss(false);
            }

            @Override
            public final void onAdClick() {

                // Dispatches on the ad's link type. "1" opens linkId in WebActivity, "2" views it
                // as a URI, "3" reports the click and downloads an APK through the application
                // instance, with a toast when downloadApk returns false, and "4" opens
                // PaymentActivity. Any other type only records the first event.
                String linkType = adInfo.getLinkType();
                String linkId = adInfo.getLinkId();
                AdStatistics.trackAdEvent(5, 2, adInfo.getId(), adInfo.getIsStatAd());
                if ("1".equals(linkType)) {
                    Intent intent = new Intent(CutpasteActivity.this, WebActivity.class);
                    intent.putExtra("url", linkId);
                    CutpasteActivity.this.startActivity(intent);
                    CutpasteActivity.this.overridePendingTransition(R.anim.a0, R.anim.a1);
                } else if ("2".equals(linkType)) {
                    Uri uri = Uri.parse(linkId);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    CutpasteActivity.this.startActivity(intent);
                } else if ("3".equals(linkType)) {
                    AdStatistics.trackAdEvent(5, 3, adInfo.getId(), adInfo.getIsStatAd());
                    AdStatistics.reportClick(5, adInfo.getId());
                    adInfo.getIsStatAd().equals("1");
                    if (BelribexApplication.instance != null) {
                        if (!BelribexApplication.instance.downloadApk(linkId, adInfo.getName(), adInfo.getMd5())) {
                            Toast.makeText(CutpasteActivity.this, getResources().getString(R.string.db), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if ("4".equals(linkType)) {
                    PaymentActivity.launch(CutpasteActivity.this, "从AD");
                }
            }
        };
        return this.adDialogListener;
    }

    /**
     * onCancel dismisses through the exitDialog field, which showExitDialog and initViews set
     * before attaching this listener.
     */
    private ConfirmFragment.ConfirmListener createExitListener() {
        this.exitListener = new ConfirmFragment.ConfirmListener() {
            @Override
            public final void onAffirm() {
                try {
                    ActionLogger.track(CutpasteActivity.this, "edit_exit");
                } catch (Exception ignored) {
                }

                CutpasteActivity.super.onBackPressed();
            }

            @Override
            public final void onCancel() {
                exitDialog.dismiss(false);
            }
        };
        return this.exitListener;
    }

    /**
     * Creates the preview only when none is restored, and attaches the path listener either way.
     * On a new path, the fifth underscore segment picks the filter index and filterName follows;
     * index 0 gives a null name.
     */
    private void showPreviewFragment(String currentPicPath, PosterBean posterBean) {
        String tag = PosterFragment.class.getName();
        previewFragment = (PosterFragment) findFragment(tag);
        if (previewFragment == null) {
            previewFragment = PosterFragment.newInstance(currentPicPath, posterBean);
            addFragment(previewFragment, R.id.ch, 0, 0, tag, true);
        }

        if (previewFragment != null) {
            previewFragment.posterListener = new PosterFragment.PosterChangeListener() {
                @Override
                public final void onPathChanged(String path) {
                    if (path == null) {
                        return;
                    }
                    if (filterFragment != null) {
                        int index = parseFilterIndex(path);
                        filterName = getFilterName(index); //获取滤镜名字
                        filterFragment.updateSelection(String.valueOf(index)); // 为当前模板所配的滤镜效果
                    }
                }
            };
        }
    }

    /**
     * bindListeners calls this with null, so a newly created list starts with an empty path.
     * setOverlayVisible passes selectedTemplate when it has to create the list.
     */
    private void showOverlayFragment(PosterBean posterBean) {
        String tag = PosterListFragment.class.getName();
        overlayFragment = (PosterListFragment) findFragment(tag);
        if (overlayFragment == null) {
            String path = posterBean != null ? posterBean.getUrl() : "";
            overlayFragment = PosterListFragment.newInstance(path);
            addFragment(overlayFragment, R.id.cv, 0, 0, tag, false);
        }

        // Choosing an overlay updates templatePath, which saveVideo logs, reloads the preview, and
        // syncs music and filter from the path segments; onDismiss opens the template picker.
        overlayFragment.onPosterListener = new PosterListFragment.OnPosterChooseListener() {
            @Override
            public final void onPosterChosen(String path) { //选择了新的模板
                templatePath = path;

                if (previewFragment != null) {
                    previewFragment.loadPoster(path);
                }

                if (musicFragment != null) {
                    int index = parseMusicIndex(path);
                    musicFragment.selectMusicById(index); //获取并设置音乐
                }

                if (filterFragment != null) {
                    int index = parseFilterIndex(path);
                    filterName = getFilterName(index); //获取滤镜名字
                    filterFragment.updateSelection(String.valueOf(index)); // 为当前模板所配的滤镜效果
                }

                if (overlayBadge.getVisibility() == View.VISIBLE) { // 更换了模板就不用显示这个红点了
                    overlayBadge.setVisibility(View.INVISIBLE);
                    AppInitializer.init(CutpasteActivity.this);
                    AppInitializer.setOverlayBadgeShown(false);
                }
            }

            @Override
            public final void onDismiss() {
                setTemplateVisible(true);
            }
        };
    }

    /**
     * A missing overlay list is created instead of toggled, so the visible flag is ignored on that
     * call.
     */
    private void setOverlayVisible(boolean visible) {
        if (overlayFragment == null) {
            showOverlayFragment(selectedTemplate);
            return;
        }
        toggleFragment(overlayFragment, 0, 0, visible);
    }

    /**
     * Adds the picker with its enter animation only when none exists, then rebinds its listener
     * either way.
     */
    private void showTemplateFragment() {
        String tag = TemplateFragment.class.getName();
        templateFragment = (TemplateFragment) findFragment(tag);
        if (templateFragment == null) {
            templateFragment = new TemplateFragment();
            addFragment(templateFragment, R.id.cu, R.anim.s, 0, tag, true);
        }
        bindTemplateListener();
    }

    /**
     * Picking a template closes the picker, stores the bean and its local path, pushes the bean to
     * the preview, and clears the overlay list's selection and path so no overlay looks active.
     * Music and filter are then synced from the resolved path when it is not null. onRetry empties
     * the music list.
     */
    private void bindTemplateListener() {
        if (templateFragment != null) {
            templateFragment.listener = new TemplateFragment.PosterListener() {
                @Override
                public final void onClose() {
                    setTemplateVisible(false);
                }

                @Override
                public final void onPosterSelected(PosterBean bean) { //选择了新的模板
                    setTemplateVisible(false);
                    selectedTemplate = bean;
                    templatePath = PosterAdapter2.resolveLocalPath(CutpasteActivity.this, bean);

                    if (previewFragment != null) {
                        previewFragment.setPosterBean(bean);
                    }

                    if (overlayFragment != null) {
                        overlayFragment.clearSelection();
                        overlayFragment.templatePath = "";
                    }

                    // Resolves the same bean again, so this matches the value just stored in
                    // templatePath.
                    String selectedPath = PosterAdapter2.resolveLocalPath(CutpasteActivity.this, bean);

                    if (selectedPath != null) {
                        if (musicFragment != null) {
                            int musicIndex = parseMusicIndex(selectedPath);
                            musicFragment.selectMusicById(musicIndex); // 选择音乐
                        }

                        if (filterFragment != null) {
                            int index = parseFilterIndex(selectedPath); //获取滤镜索引bit
                            filterName = getFilterName(index); //获取滤镜名字
                            filterFragment.updateSelection(String.valueOf(index)); // 为当前模板所配的滤镜效果
                        }
                    }
                }

                @Override
                public final void onRetry() {
                    if (musicFragment != null) {
                        musicFragment.clearMusicList();
                    }
                }
            };
        }
    }

    /**
     * When no picker exists it is created and added; a show request stops there, while a hide
     * request falls through and hides the new fragment. An existing picker is shown with the enter
     * animation or hidden with the exit animation.
     */
    private void setTemplateVisible(boolean visible) {
        if (templateFragment == null) {
            showTemplateFragment();
            if (visible) {
                return;
            }
        } else if (visible) {
            toggleFragment(templateFragment, R.anim.s, 0, true);
            return;
        }
        toggleFragment(templateFragment, 0, R.anim.z, false);
    }

    /**
     * Example: "a_b_c_7_12" splits into five parts, giving 7 here and 12 from parseFilterIndex.
     * Fewer segments, a non-numeric segment or a null path all end in the caught exception and
     * give 0.
     */
    private static int parseMusicIndex(String path) {
        try {
            String[] parts = path.split("_");
            return Integer.parseInt(parts[3]); // 第四段为音乐索引bit
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * Fails to 0 the same way, and getFilterName turns 0 into a null name.
     */
    private static int parseFilterIndex(String path) {
        try {
            String[] parts = path.split("_");
            return Integer.parseInt(parts[4]); // 第5段为滤镜索引bit
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * The listener is rebuilt on each call, also for a restored fragment, so its callbacks refer
     * to this activity instance.
     */
    private void showFilterFragment() {
        String tag = FilterFragment.class.getName();
        filterFragment = (FilterFragment) findFragment(tag);
        if (filterFragment == null) {
            filterFragment = FilterFragment.newInstance(picPath);
            addFragment(filterFragment, R.id.cq, 0, 0, tag, true);
        }
        createFilterListener();
    }

    private void setFilterVisible(boolean visible) {
        if (filterFragment == null) {
            showFilterFragment();
            return;
        }
        toggleFragment(filterFragment, 0, 0, visible);
    }

    /**
     * Selecting a filter loads its data and fixes up zero intensities before sizing the seek bar
     * and updating the preview. A reset clears all filter state and the preview's filter.
     * Releasing the seek bar writes the new intensity back into the current filter.
     */
    private void createFilterListener() {
        this.filterListener = new FilterFragment.FilterListener() {
            @Override
            public final void onFilterSelected(FilterInfo filter) { //滤镜点击事件
                if (filter == null) {
                    return;
                }

                if (firstFilterSelection) {
                    firstFilterSelection = false;
                }

                selectedFilterInfo = filter;
                // Loads the filter data from the selected path; filterName then takes the loaded
                // name and is logged on save.
                currentFilter = FilterCache.loadFilterData(CutpasteActivity.this, selectedFilterInfo.getFilterPath());

                filterName = currentFilter.getName();

                // 强度为0时沿用另一项的强度
                if (currentFilter.getLutImage() != null) {
                    // Example: LUT intensity 0 with blend 0.6 makes the LUT 0.6; if the filter
                    // also has a blend image, blend then stays 0.6.
                    if (currentFilter.getLutIntensity() == 0) {
                        currentFilter.setLutIntensity(currentFilter.getBlendIntensity());
                    }
                }

                if (currentFilter.getBlendImage() != null) {
                    if (currentFilter.getBlendIntensity() == 0) {
                        currentFilter.setBlendIntensity(currentFilter.getLutIntensity());
                    }
                }

                // The bar shows the LUT intensity as a percentage when there is a LUT, otherwise
                // the blend intensity. 0.6 becomes 60, the int cast truncates 0.657 to 65, and a
                // filter with neither image shows 0.
                int progress = 0;
                if (currentFilter.getLutImage() != null) {
                    progress = (int) (currentFilter.getLutIntensity() * 100);
                } else if (currentFilter.getBlendImage() != null) {
                    progress = (int) (currentFilter.getBlendIntensity() * 100);
                }

                filterFragment.seekBar.setProgress(progress);

                if (previewFragment != null) {
                    previewFragment.setFilter(currentFilter);
                }
            }

            @Override
            public final void onFilterReset() { //重置
                currentFilter = null;
                selectedFilterInfo = null;
                filterName = null;

                if (previewFragment != null) {
                    previewFragment.setFilter(null);
                }
            }

            @Override
            public final void onSeekFinished(SeekBar seekBar) {
                // Progress 75 becomes 0.75 and is written to the LUT, the blend, or both,
                // depending on which images the filter has; with no current filter nothing
                // changes.
                float progress = seekBar.getProgress() / 100.0F;
                if (currentFilter != null) {
                    filterName = currentFilter.getName();

                    if (currentFilter.getLutImage() != null) {
                        currentFilter.setLutIntensity(progress);
                    }

                    if (currentFilter.getBlendImage() != null) {
                        currentFilter.setBlendIntensity(progress);
                    }

                    if (previewFragment != null) {
                        previewFragment.setFilter(currentFilter);
                    }
                }
            }
        };
        // filterFragment is non-null here because showFilterFragment finds or creates it before
        // calling this.
        this.filterFragment.listener = this.filterListener;
    }

    /**
     * Returns null when there is no filter fragment or the index is 0, which is what the path
     * parsers give for a missing or bad segment.
     */
    private String getFilterName(int filterIndex) {
        if (filterFragment == null) {
            return null;
        }
        if (filterIndex == 0) {
            return null;
        }

        return filterFragment.getFilterName(filterIndex);
    }

    /**
     * The selection callback only records path and name; saveVideo passes musicPath to the export
     * and logs musicName.
     */
    private void showMusicFragment() {
        String tag = MusicFragment.class.getName();
        musicFragment = (MusicFragment) findFragment(tag);
        if (musicFragment == null) {
            musicFragment = new MusicFragment();
            addFragment(musicFragment, R.id.cs, 0, 0, tag, false);
        }

        if (musicFragment != null) {
            musicFragment.listener = new MusicFragment.MusicSelectListener() {
                @Override
                public final void onMusicSelected(String path, String name) { //配乐试听选择和保存的路径
                    musicPath = path;
                    musicName = name;
                }
            };
        }
    }

    private void setMusicVisible(boolean visible) {
        if (musicFragment == null) {
            showMusicFragment();
            return;
        }
        toggleFragment(musicFragment, 0, 0, visible);
    }

    /**
     * Shows the loading dialog and clears any old export directory. Without a preview fragment it
     * only turns the save button back on, and the loading dialog stays up.
     */
    private void saveVideo() {
        showLoadingDialog(false);
        clearGifCache();

        if (previewFragment != null) {
            // A parsed id of 0 counts as no template and is not logged.
            int templateParam = PosterAdapter2.parseIdFromPath(templatePath); //统计使用的模板
            if (templateParam != 0) {
                AnalyticsInit.trackSafely(this, "edit_save_video_template_used", String.valueOf(templateParam));
            }

            if (!TextUtils.isEmpty(musicName)) { //音乐
                AnalyticsInit.trackSafely(this, "edit_save_video_music_used", musicName);
            }
            if (!TextUtils.isEmpty(filterName)) { //滤镜
                AnalyticsInit.trackSafely(this, "edit_save_video_filter_used", filterName);
            }

            // The same directory clearGifCache just deleted; mkdirs recreates it, with any missing
            // parents, as the export target.
            String gifDir = AppDirectories.getRootDir(this).getAbsolutePath() + "/gifImg";
            new File(gifDir).mkdirs();

            previewFragment.exportVideo(gifDir, musicPath);
            // The save button comes back on in both branches; onSaveFinished runs only while the
            // activity is not finishing.
            previewFragment.saveListener = new PosterFragment.VideoSavedListener() {
                @Override
                public final void onVideoSaved(String path) {
                    if (CutpasteActivity.this != null && !CutpasteActivity.this.isFinishing()) {
                        onSaveFinished(path);
                        CutpasteActivity.this.saveButton.setEnabled(true);
                    } else {
                        CutpasteActivity.this.saveButton.setEnabled(true);
                    }
                }
            };
        } else {
            saveButton.setEnabled(true);
        }
    }

    /**
     * Recreates the preview's poster cache directory first, whatever the outcome. A null path
     * means failure: loading is hidden and a toast shown. Otherwise the cache file keyed by the
     * encoded path is deleted, the media scanner registers the video, and SaveActivity opens.
     */
    private void onSaveFinished(String videoPath) {
        if (previewFragment != null) {
            previewFragment.createPosterCacheDir();
        }
        if (videoPath == null) {
            hideLoading();
            Toast.makeText(this, R.string.save_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        FileUtils.deleteRecursively(CacheFileUtils.getCacheFile(this, CryptoUtils.encode(videoPath.getBytes())));
        MediaScanner.scanFile(this, videoPath);
        hideLoading();
        SaveActivity.launch(this, videoPath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request 1011, RESULT_OK (-1) updates the license and refreshes the fragments through
        // initScreenSize; any other result starts the login again.
        if (requestCode == 1011) {
            if (resultCode == -1) {
                LicenseChecker.updateLicense(this);
                initScreenSize();
            } else {
                requestLicense();
            }
        }
    }

    /**
     * The activity is passed both as the context and as the login listener; exceptions from the
     * login call are swallowed.
     */
    private void requestLicense() {
        try {
            LicenseChecker.login(this, this, "YOUR_APP_ID", "YOUR_APP_SECRET");
        } catch (Exception localException) {
        }
    }

    /**
     * Refreshes the fragments, shows an animated prompt when UserPrefs.checkBinding is true, then
     * fetches the binding status. An exception at any step silently skips the rest.
     */
    @Override
    public final void initScreenSize() {
        try {
            releaseResources();
            if (UserPrefs.checkBinding(this)) {
                UserPrefs.showAnimatedPrompt(this);
            }
            UserPrefs.fetchBindingStatus();
        } catch (Exception localException) {
        }
    }

    /**
     * Asks the filter fragment to refresh its filters, the music fragment to run its
     * initScreenSize, and the overlay adapter to refresh its paid state, each only when that
     * fragment exists.
     */
    private void releaseResources() {
        if (filterFragment != null) {
            filterFragment.refreshFilters();
        }

        if (musicFragment != null) {
            musicFragment.initScreenSize();
        }

        if (overlayFragment != null) {
            overlayFragment.adapter.refreshPaidState();
        }
    }

    /**
     * Only onResponse does anything; start, error and completion are empty, so a failed request
     * leaves adType null and back presses show the exit dialog.
     */
    final class AdResponseHandler extends ResponseCallback {
        @Override
        public final void onStart() {
        }

        @Override
        public final void onResponse(Object responseBody) {
            parseAdResponse((String) responseBody);
        }

        @Override
        public final void onError() {
        }

        @Override
        public final void onComplete() {
        }

        /**
         * Type "1" stores the interstitial for the ad dialog. Type "2" sets only adType, which
         * handleBackWithAd sends to the exit dialog. Parse failures, null data or a null type are
         * caught and leave both fields unchanged, and other types change nothing.
         */
        private void parseAdResponse(String responseBody) {
            try {
                ApiAdResult response = AdResponseParser.parseResponse(responseBody);

                String type = response.getData().getType();
                if (type.equals("1")) {
                    adType = "1";
                    adInfo = response.getData().getInterstitial();
                } else if (type.equals("2")) {
                    adType = "2";
                }
            } catch (Exception localException) {
            }
        }
    }
}
