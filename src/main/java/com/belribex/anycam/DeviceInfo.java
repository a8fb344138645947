/*
 * Rates the device from the ActivityManager's low-RAM flag, its total memory and the processor
 * count, giving 1 or 0.
 */
package com.belribex.anycam;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Rates the device, so heavy work can be sized to it.
 */
public final class DeviceInfo {

    /** At least this much memory (3 GB) and four cores count as a strong device. */
    private static final long STRONG_MEMORY_BYTES = 3L * 1024 * 1024 * 1024;

    private DeviceInfo() {
    }

    /**
     * 1 for a strong device (4+ cores, 3 GB+ memory, not a low-RAM device), else 0.
     */
    public static int getPerformanceLevel(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A low-RAM device rates 0 whatever its cores and memory, and so does a missing
        // ActivityManager.
        if (manager == null || manager.isLowRamDevice()) {
            return 0;
        }
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(memoryInfo);
        boolean manyCores = Runtime.getRuntime().availableProcessors() >= 4;
        // Both conditions must hold: 8 cores with 2 GB of memory still rate 0.
        return manyCores && memoryInfo.totalMem >= STRONG_MEMORY_BYTES ? 1 : 0;
    }
}
