/*
 * A fragment that reports type 2 and passes its Bundle to ArgsBaseFragment's initArgs.
 */
package com.belribex.anycam;

import android.os.Bundle;

public final class LivePhotoFragment extends ArgsBaseFragment {
    public LivePhotoFragment(Bundle args) {
        super.initArgs(args);
    }

    @Override
    public final int getType() {
        return 2;
    }

    @Override
    public final void initArgs(Bundle arguments) {
        super.initArgs(arguments);
    }

    public LivePhotoFragment() {}
}
