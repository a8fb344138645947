/*
 * Shows a fixed list of prebuilt views as ViewPager pages. Each page's key object is the view
 * itself: it is added to the container when instantiated and removed when destroyed, which is why
 * isViewFromObject compares by identity.
 */
package com.belribex.anycam;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * ViewPager 适配器
 */
public final class ViewPagerAdapter extends PagerAdapter {

    private List<View> views;

    public ViewPagerAdapter(List<View> views) {
        this.views = views;
    }

    // 页数
    @Override
    public final int getCount() {
        return this.views.size();
    }

    // 添加并返回指定位置的视图
    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        container.addView(this.views.get(position));
        return this.views.get(position);
    }

    // 移除页面视图
    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    // 视图与页面对象是否对应
    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public final int getItemPosition(Object object) {
        // Returning POSITION_NONE makes notifyDataSetChanged treat every page as gone, so all
        // pages are destroyed and instantiated again.
        return POSITION_NONE;
    }
}
