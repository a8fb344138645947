/*
 * Keeps the list of available filters as JSON in the default SharedPreferences under
 * "filter_data". The list is rebuilt from the .wf files in the assets folder "filters" plus every
 * file in the CacheFileUtils directory. getAvailableFilters reads the stored list and rebuilds it
 * when it is missing or empty, or when its count of asset entries no longer matches the bundled
 * assets; addFilterPath and removeFilterPath edit the stored list. Cached filters are named by
 * their MD5 with a .wf suffix, which filterExists checks. loadFilterData reads one .wf file
 * through WfParser, takes its JSON header chunk and the LUT and blend image chunks that header
 * points to, and fills a FilterData.
 */
package com.belribex.anycam;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.belribex.anycam.entity.FilterResult;
import com.belribex.anycam.entity.belribex.FilterBean;
import com.belribex.entity.FilterData;
import com.belribex.entity.FilterInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FilterCache {

  private static final String TAG = "aqd";

  /**
   * Holds the preferences of the first context passed in; later calls reuse them whatever context
   * they pass.
   */
  private static SharedPreferences prefs;

  private static SharedPreferences getPrefs(Context context) {
    if (prefs == null) {
      prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }
    return prefs;
  }

  // 检测指定滤镜文件集合是否都存在
  public static boolean allFiltersExist(Context context, List<FilterResult> filters) {
    // filterExists comes before the &&, so every filter is checked rather than stopping at the
    // first missing one; an empty list gives true.
    boolean result = true;
    for (FilterResult filter : filters) {
      result = filterExists(context, filter.getMd5()) && result;
    }
    return result;
  }

  // 检测指定滤镜文件是否存在
  public static boolean filterExists(Context context, String md5) {
    if (TextUtils.isEmpty(md5)) {
      return false;
    }
    // The path is the cache directory plus "<md5>.wf"; an empty or null md5 gives false above
    // without touching the disk.
    File file = new File(CacheFileUtils.getDir(context).getPath() + "/" + md5 + ".wf");
    return file.exists();
  }

  public static List<FilterInfo> getFilterList(Context context,
      List<FilterInfo> filterList) {

    // A non-null list is stored unchanged and returned; null makes the method rebuild the list
    // from assets and cache files.
    if (filterList != null) {
      saveFilterJson(context, new Gson().toJson(filterList));
      return filterList;
    }

    List<FilterInfo> filterInfos = getAssetFilters(context);

    /* Search cache directory: hash-name.wf */
    File cacheDir = CacheFileUtils.getDir(context);
    // Every entry of the cache directory is added after the sorted asset filters, with no check on
    // its suffix.
    File[] files = new File(cacheDir.getPath()).listFiles();
    if (files != null && files.length != 0) {
      for (File file : files) {
        FilterInfo filterInfo = new FilterInfo();
        filterInfo.setFilterPath(file.getPath());
        filterInfos.add(filterInfo);
      }
    }

    saveFilterJson(context, new Gson().toJson(filterInfos));
    return filterInfos;
  }

  private static List<FilterInfo> getAssetFilters(Context context) {
    List<FilterInfo> filterInfos = new ArrayList<FilterInfo>();
    try {
      String[] names = context.getAssets().list("filters");
      if (names != null && names.length > 0) {
        Arrays.sort(names, new Comparator() {
          @Override
          public final int compare(Object o1, Object o2) {
            return compareNames((String) o1, (String) o2);
          }

          private int compareNames(String name1, String name2) {
            try {
              // Sorts by the number after the first underscore, so "a_2.wf" comes before
              // "a_10.wf".
              int number1 = Integer.parseInt(name1.replace(".wf", "").split("_")[1]);
              int number2 = Integer.parseInt(name2.replace(".wf", "").split("_")[1]);
              return number1 - number2;
            } catch (Exception e) {
              // Names without such a number fall back to shorter first, then alphabetical: "ab.wf"
              // comes before "abc.wf".
              return (name1.length() != name2.length()) ? name1.length() - name2.length()
                  : name1.compareTo(name2);
            }
          }
        });

        for (String name : names) {
          if (TextUtils.isEmpty(name) || !name.endsWith(".wf")) {
            continue;
          }

          String filterName = "filters/" + name;
          FilterInfo filterInfo = new FilterInfo();
          filterInfo.setFilterPath(filterName);
          filterInfos.add(filterInfo);
        }
      }
    } catch (IOException e) {
      // ignore
    }
    // A failed asset listing gives an empty list rather than an error.
    return filterInfos;
  }

  public static List<FilterInfo> getAvailableFilters(Context context) {

    String json = loadFilterJson(context);
    List<FilterInfo> filterList = parseFilterList(json);

    int fileFilterCount = 0;
    if (filterList != null) {
      for (FilterInfo filterInfo : filterList) {
        String filterPath = filterInfo.getFilterPath();
        // fileFilterCount counts the entries that are not file paths, which are the asset entries.
        boolean isFile = filterPath.startsWith("file://") || filterPath.startsWith("/");
        if (!isFile) {
          fileFilterCount += 1;
        }
      }
    }

    List<FilterInfo> assetFilters = getAssetFilters(context);

    // A missing preference reads as an empty string. If parsing gives no list, the list is empty,
    // or the bundled asset count differs from the stored one, the whole list is rebuilt and saved.
    if (filterList == null || filterList.isEmpty() || fileFilterCount != assetFilters.size()) {
      return getFilterList(context, null);
    }

    return filterList;
  }

  public static void addFilterPath(Context context, String filterPath) {
    String json = loadFilterJson(context);
    // The duplicate check is a substring search on the stored JSON text, not a comparison of
    // parsed paths.
    if (json.contains(filterPath)) {
      return;
    }

    List<FilterInfo> filterList = parseFilterList(json);
    FilterInfo filterInfo = new FilterInfo();
    filterInfo.setFilterPath(filterPath);
    filterList.add(filterInfo);
    saveFilterJson(context, new Gson().toJson(filterList));
  }

  public static void removeFilterPath(Context context, String filterPath) {
    String json = loadFilterJson(context);
    if (!json.contains(filterPath)) {
      return;
    }

    List<FilterInfo> filterList = parseFilterList(json);
    // Only the first matching entry is removed; breaking right after remove keeps the loop from
    // advancing an iterator over the modified list.
    for (FilterInfo filterInfo : filterList) {
      if (filterInfo.getFilterPath().equals(filterPath)) {
        filterList.remove(filterInfo);
        break;
      }
    }

    saveFilterJson(context, new Gson().toJson(filterList));
  }

  private static List<FilterInfo> parseFilterList(String json) {
    Type type = new TypeToken<List<FilterInfo>>() {}.getType();
    return new Gson().fromJson(json, type);
  }

  private static void saveFilterJson(Context context, String json) {
    SharedPreferences.Editor editor = getPrefs(context).edit();
    editor.putString("filter_data", json);
    // apply updates the in-memory preferences at once and writes to disk in the background, so a
    // following loadFilterJson already sees the new list.
    editor.apply();
  }

  private static String loadFilterJson(Context context) {
    return getPrefs(context).getString("filter_data", "");
  }

  public static FilterData loadFilterData(Context context, String path) {

    // A null path gives null. Any other path gives a FilterData, which stays empty when the header
    // chunk is missing or an IOException occurs.
    if (path == null) {
      return null;
    }

    FilterData filterData = new FilterData();
    try {
      WfParser.Chunk headChunk = WfParser.findChunk(context, path, 1, 1);
      if (headChunk != null && headChunk.data != null) {
        // The header bytes are JSON for FilterBean. Its lutImage and blendImage fields hold
        // numbers, parsed with Integer.valueOf, that select the image chunks. A non-numeric value
        // throws NumberFormatException, which the IOException catch does not stop.
        FilterBean filterBean = new Gson().fromJson(new String(headChunk.data), FilterBean.class);
        filterData.setId(filterBean.getId());
        if (!TextUtils.isEmpty(filterBean.getLutImage())) {
          WfParser.Chunk lutChunk =
              WfParser.findChunk(context, path, 2, Integer.valueOf(filterBean.getLutImage()));
          if (lutChunk != null) {
            byte[] lutImage = lutChunk.data;
            filterData.setLutImage(lutImage);
            StringBuilder sb = new StringBuilder();
            sb.append("onBindViewHolder");
            sb.append("--");
            sb.append("LutImage");
            sb.append("--");
            sb.append("size:");
            sb.append(lutImage.length);
          }
        }
        if (!TextUtils.isEmpty(filterBean.getBlendImage())) {
          WfParser.Chunk blendChunk =
              WfParser.findChunk(context, path, 2, Integer.valueOf(filterBean.getBlendImage()));
          if (blendChunk != null) {
            byte[] blendImage = blendChunk.data;
            filterData.setBlendImage(blendImage);
            StringBuilder sb = new StringBuilder();
            sb.append("onBindViewHolder");
            sb.append("--");
            sb.append("BlendImage");
            sb.append("--");
            sb.append("size:");
            sb.append(blendImage.length);
          }
        }
        filterData.setName(filterBean.getName());
        // A free value of 0 or 2 marks the filter as not free; any other value, such as 1, marks
        // it free.
        filterData.setFree(filterBean.getFree() != 0 && filterBean.getFree() != 2);
        if (!TextUtils.isEmpty(filterBean.getBlendIntensity())) {
          filterData.setBlendIntensity(Float.valueOf(filterBean.getBlendIntensity()));
        }
        if (!TextUtils.isEmpty(filterBean.getLutIntensity())) {
          filterData.setLutIntensity(Float.valueOf(filterBean.getLutIntensity()));
        }
        if (!TextUtils.isEmpty(filterBean.getBlendMode())) {
          filterData.setBlendMode(filterBean.getBlendMode());
        }
        // Only a nonzero index is copied; with 0, FilterData keeps its own default, just as empty
        // intensity or blend-mode strings are skipped above.
        if (filterBean.getIndex() != 0) {
          filterData.setIndex(filterBean.getIndex());
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }

    return filterData;
  }
}
