/*
 * An abstract support fragment whose configuration arrives as an argument bundle through initArgs,
 * with each subclass returning its page type from getType.
 */
package com.belribex.anycam;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Page fragment built from an argument bundle; each kind of page names its type.
 */
public abstract class ArgsBaseFragment extends Fragment {

    /**
     * Keeps the bundle as the fragment's arguments, so it survives recreation.
     */
    public void initArgs(Bundle arguments) {
        // setArguments must run before the fragment is attached, so initArgs belongs right after
        // construction.
        setArguments(arguments);
    }

    /**
     * The page type of this fragment.
     */
    public abstract int getType();
}
