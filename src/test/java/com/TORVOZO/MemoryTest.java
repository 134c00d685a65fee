/*
 * Checks that the device memory totals are passed through from ActivityManager.MemoryInfo and that
 * the PSS readings come back non-negative.
 */
package com.TORVOZO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import org.junit.Test;

public class MemoryTest extends AppHost {
    @Test
    public void deviceMemoryFromActivityManagerAndPssFromDebug() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // 6L << 30 and 2L << 30 are 6 GiB and 2 GiB, values the getters must return unchanged.
        info.totalMem = 6L << 30;
        info.availMem = 2L << 30;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        assertEquals(6L << 30, AndroidMemoryCenter.GetDeviceTotalMemory());
        assertEquals(2L << 30, AndroidMemoryCenter.GetDeviceAvailMemory());
        assertTrue(AndroidMemoryCenter.GetTotalPss() >= 0);
        assertTrue(AndroidMemoryCenter.GetDalvikPss() >= 0);
        assertTrue(AndroidMemoryCenter.GetNativePss() >= 0);
    }
}
