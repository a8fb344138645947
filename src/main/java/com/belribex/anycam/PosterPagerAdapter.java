/*
 * Pages a list of fragments, supplied by the caller, in list order for a ViewPager. A null list
 * gives zero pages. The list reference is kept as given, so later changes to it show whenever the
 * pager queries the count or items again.
 */
package com.belribex.anycam;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public final class PosterPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> items;

    public PosterPagerAdapter(FragmentManager fm, List<Fragment> items) {
        super(fm);
        this.items = items;
    }

    // 页数
    @Override
    public final int getCount() {
        if (this.items == null) {
            return 0;
        } else {
            return this.items.size();
        }
    }

    // 返回指定位置的页面，越界时为 null
    @Override
    public final Fragment getItem(int position) {
        if (this.items != null && this.items.size() > position) {
            return this.items.get(position);
        } else {
            return null;
        }
    }
}
