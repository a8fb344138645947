/*
 * Activity base that adds, shows and hides fragments, and finds them by tag. Each change is one
 * committed transaction.
 */
package com.belribex.anycam;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import java.util.Locale;

/**
 * Activity base with fragment helpers (add, show/hide and look up by tag) and a hook for locale
 * changes.
 */
public abstract class LocaleActivity extends FragmentActivity {

    /**
     * Locale-change hook; BaseActivity overrides it.
     */
    public void applyLocale(Locale locale) {
    }

    protected Fragment findFragment(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Adds the fragment to the container under the tag, with custom animations (0 = none). When
     * show is false it is hidden in the same transaction, so it never appears.
     */
    protected void addFragment(Fragment fragment, int containerId, int enterAnim, int exitAnim,
            String tag, boolean show) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(enterAnim, exitAnim);
        transaction.add(containerId, fragment, tag);
        if (!show) {
            transaction.hide(fragment);
        }
        // commitAllowingStateLoss also commits after the state is saved, and the change is then
        // lost if the activity is restored.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Shows or hides an added fragment, with custom animations (0 = none). Null is ignored.
     */
    protected void toggleFragment(Fragment fragment, int enterAnim, int exitAnim, boolean show) {
        if (fragment == null) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(enterAnim, exitAnim);
        if (show) {
            transaction.show(fragment);
        } else {
            transaction.hide(fragment);
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * True when the fragment is added and not hidden; false for null.
     */
    protected boolean isTemplateVisible(Fragment fragment) {
        // A hidden fragment counts as not visible even while it is added.
        return fragment != null && fragment.isAdded() && !fragment.isHidden();
    }
}
