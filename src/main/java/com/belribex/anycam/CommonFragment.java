/*
 * Base fragment that funnels onCreateView into a two-argument overload and wraps child-fragment
 * transactions on getChildFragmentManager. Every transaction commits allowing state loss, so it
 * may run after the host saved its state, at the cost of the change being lost if the fragment is
 * then recreated. handleMissingFile ends the host activity when the edited file is gone.
 */
package com.belribex.anycam;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cameras.livephoto.R;

import java.util.Locale;

/**
 * Fragment base: subclasses build their view in the two-argument {@link #onCreateView}, and get
 * helpers for child fragments and a locale-change hook.
 */
public abstract class CommonFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Drops savedInstanceState, so a subclass that overrides only the overload cannot see it.
        return onCreateView(inflater, container);
    }

    /**
     * Builds the fragment's view; null means no view.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    /**
     * Locale-change hook; overriders call super.
     */
    public void onLocaleChanged(Locale locale) {
    }

    protected Fragment findFragmentByTag(String tag) {
        return getChildFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Adds a child fragment to a container of this fragment's view, under the tag, with custom
     * animations (0 = none).
     */
    protected void addFragment(Fragment fragment, int containerId, int enterAnim, int exitAnim,
            String tag) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Animations are set before add so they apply to it; an id of 0 means that transition has
        // none.
        transaction.setCustomAnimations(enterAnim, exitAnim);
        transaction.add(containerId, fragment, tag);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Shows an added child fragment.
     */
    protected void showFragment(Fragment fragment) {
        getChildFragmentManager().beginTransaction().show(fragment).commitAllowingStateLoss();
    }

    /**
     * Hides an added child fragment.
     */
    protected void hideFragment(Fragment fragment) {
        getChildFragmentManager().beginTransaction().hide(fragment).commitAllowingStateLoss();
    }

    /**
     * True when the fragment is added and not hidden.
     */
    protected boolean isFragmentShown(Fragment fragment) {
        // A fragment that was never added counts as not shown even though it is not hidden.
        return fragment.isAdded() && !fragment.isHidden();
    }

    /**
     * The file under edit is gone: the user is told, and the host screen closes, as it does when
     * it is recreated without its picture.
     */
    protected void handleMissingFile() {
        Activity activity = getActivity();
        // Skipped once the activity is finishing, so repeated calls show one toast and finish
        // once.
        if (activity != null && !activity.isFinishing()) {
            Toast.makeText(activity, R.string.file_missing, Toast.LENGTH_SHORT).show();
            activity.finish();
        }
    }
}
