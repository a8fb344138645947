/*
 * Shows a horizontal list of filters previewed on one photo, with a seek bar for intensity and a
 * store panel that can be toggled. newInstance stores the photo path. onCreateView binds the views
 * in handleClick, then initData reads the arguments, wires the seek bar and calls setupFilterList.
 * setupFilterList creates the adapter and starts a thread that decodes the preview bitmap and then
 * builds the filter list. The finished list is handed to the adapter through the handler, and the
 * store panel's change callback repeats the load. Selection, reset and seek-end events go to the
 * optional FilterListener, and the adapter's processing follows onResume, onPause and onDestroy.
 */
package com.belribex.anycam;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.cameras.livephoto.R;
import com.belribex.anycam.widget.CenterLayoutManager;
import com.belribex.entity.FilterData;
import com.belribex.entity.FilterInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 滤镜选择Fragment。
 * <ul>
 * <li>显示滤镜列表，支持选择和取消</li>
 * <li>显示强度调节SeekBar</li>
 * </ul>
 */
public class FilterFragment extends BaseFragment {

  public static String CAMERA_TAB_KEY = "cameraTab";

  private RecyclerView filterRecycler;
  private FilterAdapter filterAdapter;
  /**
   * Replaced as a whole after each load, on the handler's thread; it stays null until the first
   * load finishes.
   */
  private List<FilterInfo> filterList;

  SeekBar seekBar;
  private String photoPath;
  /**
   * Read from the arguments, where newInstance always stores false; it is passed to the adapter
   * along with the bitmap.
   */
  private boolean isCameraFilter;

  /**
   * Optional: every notification checks it for null before calling it.
   */
  FilterListener listener;
  private LutIntensityController intensityController;

  public FilterStoreFragment effectPanel;
  /**
   * Created together with the fragment, so it posts to the looper of the thread that constructed
   * the fragment.
   */
  private Handler handler = new Handler();

  public static FilterFragment newInstance(String path) {
    FilterFragment fragment = new FilterFragment();
    Bundle args = new Bundle();
    args.putString("photoPath", path);
    args.putBoolean("is_camera_filter", false);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
    View rootView = inflater.inflate(R.layout.b_, container, false);
    handleClick(rootView);
    initData();
    return rootView;
  }

  @Override
  public final void onResume() {
    super.onResume();
    // The null checks here and in onPause and onDestroy cover lifecycle calls that arrive before
    // setupFilterList has created the adapter.
    if (filterAdapter != null) {
      filterAdapter.startProcessing();
    }
  }

  @Override
  public final void onPause() {
    if (filterAdapter != null) {
      filterAdapter.pauseProcessing();
    }
    super.onPause();
  }

  @Override
  public final void onDestroy() {
    if (filterAdapter != null) {
      filterAdapter.releaseProcessing();
    }
    super.onDestroy();
  }

  /**
   * Runs before initData, which attaches its listener to the seek bar bound here and sets the
   * adapter on the recycler configured here.
   */
  @Override
  public final void handleClick(View view) {
    filterRecycler = (RecyclerView) view.findViewById(R.id.gt);
    CenterLayoutManager layoutManager = new CenterLayoutManager(getActivity());
    layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
    filterRecycler.setLayoutManager(layoutManager);

    seekBar = (SeekBar) view.findViewById(R.id.ht);
    // Receives every seek bar event from the listener installed in initData.
    intensityController = new LutIntensityController();
    view.findViewById(R.id.filter_more).setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View v) {
        toggleEffectPanel();
      }
    });
  }

  @Override
  public final void initData() {
    // Requires the arguments that newInstance sets.
    photoPath = getArguments().getString("photoPath");
    isCameraFilter = getArguments().getBoolean("is_camera_filter");

    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @SuppressLint("NewApi")
      @Override
      public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (listener != null) {
          FilterListener current = listener;
        }
        intensityController.onProgressChanged(seekBar, progress);
      }

      @Override
      public final void onStartTrackingTouch(SeekBar seekBar) {
        intensityController.onStartTracking(seekBar);
      }

      @Override
      public final void onStopTrackingTouch(final SeekBar seekBar) {
        // The external listener is told only when tracking stops, and it hears before the
        // controller finishes its own tracking.
        if (listener != null) {
          listener.onSeekFinished(seekBar);
        }
        intensityController.onStopTracking();
      }
    });

    setupFilterList(photoPath);
  }

  private void setupFilterList(final String path) {
    // filterAdapter must be assigned before the loader thread starts, because loadBitmap and
    // loadFilters both use it.
    filterAdapter = new FilterAdapter(this, getActivity());
    filterAdapter.listener = new FilterAdapter.OnFilterSelectedListener() {
      @Override
      public final void onFilterChanged(int currentPosition, boolean needScroll) {
        if (filterRecycler != null && !needScroll) {
          RecyclerView.LayoutManager layoutManager = filterRecycler.getLayoutManager();
          if (layoutManager != null) {
            layoutManager.scrollToPosition(currentPosition);
          }
        }
      }
    };
    filterRecycler.setAdapter(filterAdapter);
    int picWidth = DensityUtils.dpToPx(getActivity(), 6.5F);
    int extraSpace = DensityUtils.dpToPx(getActivity(), 3.0F);
    filterRecycler.addItemDecoration(
      new SpaceItemDecoration(extraSpace, 0, extraSpace, 0, picWidth, picWidth, 0));
    // Decoding and filter loading run off the main thread. The bitmap is loaded first, so the
    // source image is set before the list data arrives. They use the activity taken here, since
    // the fragment may be detached before they finish.
    final Context context = getActivity();
    new Thread(new Runnable() {
      @Override
      public final void run() {
        FilterFragment.this.loadBitmap(context, path);
        FilterFragment.this.loadFilters(context);
      }
    }).start();
  }

  /**
   * 加载原图用于滤镜预览。
   * 如果是 assets 路径用 {@link #loadAssetBitmap}，否则用常规解码。
   * 加载完成后传递给 FilterAdapter。
   */
  private void loadBitmap(Context context, String path) {
    boolean isLocalFile = path.startsWith("file://") || path.startsWith("/");
    Bitmap srcBitmap;
    if (!isLocalFile) {
      srcBitmap = loadAssetBitmap(context, path);
    } else {
      // The options returned by getBounds get a sample size for a 67dp target. inJustDecodeBounds
      // is then cleared so that decodeFile returns pixels rather than only sizes.
      BitmapFactory.Options options = BitmapUtils.getBounds(path);
      options.inSampleSize = BitmapUtils.calculateInSampleSize(options,
        DensityUtils.dpToPx(context, 67.0F), false);
      options.inJustDecodeBounds = false;
      srcBitmap = BitmapFactory.decodeFile(BitmapLoader.stripFileScheme(path), options);
    }
    // srcBitmap can be null here, either when an asset read fails or when decodeFile cannot decode
    // the file.
    filterAdapter.setSourceBitmap(srcBitmap, isCameraFilter);
  }

  /**
   * 从 assets 加载位图，读取失败时返回 null。
   */
  private static Bitmap loadAssetBitmap(Context context, String path) {
    InputStream inputStream = null;
    Bitmap bitmap = null;
    try {
      // An IOException, such as a missing asset, leaves bitmap null; the stream is still closed in
      // finally.
      inputStream = context.getAssets().open(path);
      bitmap = BitmapFactory.decodeStream(inputStream);
    } catch (IOException e) {
    } finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException e) {}
      }
    }
    return bitmap;
  }

  /**
   * 加载当前可用的滤镜列表。
   */
  private void loadFilters(Context context) {
    // The list is rebuilt on every call, so a reload from the store panel replaces the entries
    // instead of appending to them. It is built apart and takes the field's place on the
    // handler's thread, so a load in progress never changes the list that thread reads.
    final List<FilterInfo> filterList = new ArrayList();
    // Entry 0 is always the no-filter choice, with id 0, marked free and named from a string
    // resource.
    FilterInfo defaultFilter = new FilterInfo();
    defaultFilter.setName(context.getResources().getString(R.string.ay));
    defaultFilter.setFree(true);
    defaultFilter.setId(0);
    filterList.add(defaultFilter);
    List<FilterInfo> availableFilters = FilterCache.getAvailableFilters(context);
    for (FilterInfo info : availableFilters) {
      // Each entry defaults to free with an id parsed from its path. Data found by FilterCache
      // overrides the free flag, the name and both intensities.
      info.setFree(true);
      info.setId(parseFilterId(info.getFilterPath()));
      FilterData data = FilterCache.loadFilterData(context, info.getFilterPath());
      if (data != null) {
        info.setFree(data.isFree());
        info.setName(data.getName());
        info.setLutIntensity(data.getLutIntensity());
        info.setBlendIntensity(data.getBlendIntensity());
      }
    }
    filterList.addAll(availableFilters);
    handler.post(new Runnable() {
      @Override
      public final void run() {
        FilterFragment.this.filterList = filterList;
        filterAdapter.setData(filterList, true);
        // Runs 200 ms after the list is set and returns early once the fragment has no activity.
        handler.postDelayed(new Runnable() {
          @Override
          public final void run() {
            if (getActivity() == null) {
              return;
            }
            getActivity().getIntent().hasExtra(CAMERA_TAB_KEY);
          }
        }, 200L);
      }
    });
  }

  /**
   * 从滤镜路径中解析滤镜 ID：取最后一段中下划线前的数字，解析失败返回 0。
   */
  private static int parseFilterId(String path) {
    // For example, "filters/12_warm" gives last segment "12_warm", then "12", then 12. A path like
    // "filters/warm", an empty path or a null path throws inside the try and yields 0.
    int result = 0;
    try {
      String[] split = path.split("/");
      result = Integer.valueOf(split[split.length - 1].split("_")[0]);
    } catch (Exception e) {}
    return result;
  }

  /**
   * 选择指定滤镜，交由 {@link FilterAdapter} 按 ID 查找。
   */
  public final void updateSelection(String filterId) {
    // Does nothing before setupFilterList has created the adapter.
    if (filterAdapter != null) {
      filterAdapter.selectByFilterId(filterId);
    }
  }

  public final void hideSeekBar() {
    seekBar.setVisibility(View.GONE);
  }

  public final void toggleSeekBar() {
    if (seekBar.getVisibility() == View.GONE) {
      seekBar.setVisibility(View.VISIBLE);
    } else {
      seekBar.setVisibility(View.GONE);
    }
  }

  public final void notifyFilterSelected(FilterInfo info) {
    if (listener != null) {
      listener.onFilterSelected(info);
    }
  }

  public final void notifyFilterReset() {
    if (listener != null) {
      listener.onFilterReset();
    }
  }

  /**
   * 滤镜操作回调：强度调节结束、滤镜选中、滤镜重置。
   */
  public interface FilterListener {
    void onSeekFinished(SeekBar seekBar);

    void onFilterSelected(FilterInfo info);

    void onFilterReset();
  }

  /**
   * 刷新滤镜列表的锁定状态。
   */
  public final void refreshFilters() {
    if (filterAdapter != null) {
      filterAdapter.refreshVipState();
      filterAdapter.notifyDataSetChanged();
    }
    // 同时刷新效果商店面板（如果已创建）
    if (effectPanel != null) {
      effectPanel.refreshFilterGrid();
    }
  }

  /**
   * 根据滤镜数据ID返回滤镜名称，如果找不到则返回null。
   * 
   * @param filterId 滤镜数据ID
   * @return 滤镜名称或null
   */
  public final String getFilterName(int filterId) {
    // Id 0 belongs to the default entry and to any filter whose path gave no number, so it never
    // matches anything. If ids repeat, the first matching entry wins. Before the first load the
    // list is null and the result is null.
    if (filterId == 0) {
      return null;
    }
    if (filterList != null && filterList.size() > 0) {
      for (int i = 0; i < filterList.size(); i++) {
        FilterInfo filter = filterList.get(i);
        if ((filter != null) && (filter.getId() != 0) && (filterId == filter.getId())) {
          return filter.getName();
        }
      }
    }
    return null;
  }

  @Override
  public final void onLocaleChanged(Locale newLocale) {
    super.onLocaleChanged(newLocale);
    // Rebinds every row after the base class has handled the locale change.
    if (filterAdapter != null) {
      filterAdapter.notifyDataSetChanged();
    }
  }

  public final void toggleEffectPanel() {
    // The first call creates or attaches the panel; later calls hide it when shown, else show it.
    if (effectPanel == null) {
      addEffectPanel();
      return;
    }
    if (isEffectPanelShown()) {
      hideFragment(effectPanel);
    } else {
      showFragment(effectPanel);
    }
  }

  public final boolean isEffectPanelShown() {
    // Returns false until the panel has been created or found by toggleEffectPanel.
    if (effectPanel == null) {
      return false;
    }
    return isFragmentShown(effectPanel);
  }

  /**
   * 添加滤镜商店面板到 R.id.cr 容器，使用 R.anim.s 和 R.anim.v 动画。
   * 通过 ChangeListener 回调重新加载滤镜列表。
   */
  private void addEffectPanel() {
    String tag = FilterStoreFragment.class.getName();
    // A panel already held by the fragment manager under the class-name tag, such as after
    // recreation, is reused instead of being added a second time.
    effectPanel = (FilterStoreFragment) findFragmentByTag(tag);
    if (effectPanel == null) {
      effectPanel = FilterStoreFragment.newInstance(photoPath);
      addFragment(effectPanel, R.id.cr, R.anim.s, R.anim.v, tag);
    }
    // The listener is set on every attach, whether the panel was found or newly created. Each
    // change rebuilds the list on the thread that calls onChanged, and the result is posted back
    // through the handler.
    effectPanel.listener = new FilterStoreFragment.ChangeListener() {
      @Override
      public final void onChanged() {
        FilterFragment.this.loadFilters(getActivity());
      }
    };
  }
}
