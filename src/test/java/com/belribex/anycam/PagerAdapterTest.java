/*
 * Puts PosterPagerAdapter and ViewPagerAdapter into a real ViewPager inside a visible
 * FragmentActivity. The main looper is run after each change because the pager defers creating
 * pages to it. The fragment test checks which pages are added as the current item moves. The view
 * test checks that changing the backing list and notifying the adapter swaps the pager's child
 * views.
 */
package com.belribex.anycam;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The two pager adapters, which nothing in the app uses yet, in a ViewPager as a caller would.
 */
@RunWith(RobolectricTestRunner.class)
public class PagerAdapterTest {

    /**
     * A minimal fragment whose empty View is enough for the pager to attach and parent.
     */
    public static class Page extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new View(getContext());
        }
    }

    private static ViewPager pagerIn(FragmentActivity activity) {
        ViewPager pager = new ViewPager(activity);
        // The pager needs an id, because fragment pages are added into their container by that id.
        pager.setId(View.generateViewId());
        activity.setContentView(pager);
        return pager;
    }

    @Test
    public void fragmentPagesAreAddedAsThePagerReachesThem() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().visible().get();
        ViewPager pager = pagerIn(activity);
        List<Fragment> pages = Arrays.asList(new Page(), new Page(), new Page());
        pager.setAdapter(new PosterPagerAdapter(activity.getSupportFragmentManager(), pages));
        shadowOf(Looper.getMainLooper()).idle();
        // With the pager's default of one page kept on each side, page 1 is added next to page 0,
        // but page 2 is not yet.
        assertTrue(pages.get(1).isAdded());
        assertFalse(pages.get(2).isAdded());

        // Jumping to page 2 without animation adds that page and makes the pager its view's
        // parent.
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(pager, pages.get(2).getView().getParent());
    }

    @Test
    public void viewPagesAreReplacedWhenTheListChanges() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().visible().get();
        ViewPager pager = pagerIn(activity);
        // A mutable list, because the adapter is given this very list and the test later removes
        // from it.
        List<View> views = new ArrayList<>(Arrays.asList(new View(activity), new View(activity)));
        pager.setAdapter(new ViewPagerAdapter(views));
        shadowOf(Looper.getMainLooper()).idle();
        View first = views.get(0);
        assertSame(pager, first.getParent());

        // Once the first view is removed and the adapter notified, the pager must drop that view
        // and parent the one now first.
        views.remove(0);
        pager.getAdapter().notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(first.getParent());
        assertSame(pager, views.get(0).getParent());
    }
}
