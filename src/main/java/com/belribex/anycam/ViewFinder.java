/*
 * Wraps findViewById in an unchecked generic cast, so callers get a typed view without writing the
 * cast.
 */
package com.belribex.anycam;

import android.view.View;

/**
 * Looks up a child view with the type the caller expects.
 */
public final class ViewFinder {

    private ViewFinder() {
    }

    /**
     * A wrong expected type throws ClassCastException at the caller's assignment.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View root, int id) {
        // A missing id yields null, which passes through unchanged.
        return (T) root.findViewById(id);
    }
}
