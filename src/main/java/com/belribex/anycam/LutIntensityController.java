/*
 * A toast shows the seek bar's position in percent only during a drag: onStartTracking creates and
 * shows it, onProgressChanged rewrites its text, and onStopTracking cancels and drops it.
 */
package com.belribex.anycam;

import android.widget.SeekBar;
import android.widget.Toast;

/**
 * Shows the filter intensity, in percent, while the intensity seek bar is dragged.
 */
public final class LutIntensityController {

    private Toast toast;

    public LutIntensityController() {
    }

    public void onProgressChanged(SeekBar seekBar, int progress) {
        if (this.toast != null) {
            // Multiplying before dividing keeps integer precision: progress 37 of max 50 gives
            // 3700 / 50 = 74%.
            this.toast.setText(progress * 100 / seekBar.getMax() + "%");
        }
    }

    public void onStartTracking(SeekBar seekBar) {
        this.toast = Toast.makeText(seekBar.getContext(),
                seekBar.getProgress() * 100 / seekBar.getMax() + "%", Toast.LENGTH_LONG);
        this.toast.show();
    }

    public void onStopTracking() {
        if (this.toast != null) {
            this.toast.cancel();
            this.toast = null;
        }
    }
}
