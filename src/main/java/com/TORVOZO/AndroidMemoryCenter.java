/*
 * Reports memory figures to Unity scripts: process PSS totals from the Debug API, in kilobytes,
 * and the device's total and available RAM from ActivityManager, in bytes.
 */
package com.TORVOZO;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.unity3d.player.UnityPlayer;

public class AndroidMemoryCenter {

    /**
     * Shared by the three PSS getters; each refills it before reading, so every call reflects the
     * current process state.
     */
    static Debug.MemoryInfo _MemoryInfo = new Debug.MemoryInfo();

    public static int GetTotalPss()
    {
        Debug.getMemoryInfo(_MemoryInfo);
        return _MemoryInfo.getTotalPss();
    }

    public static  int GetDalvikPss()
    {
        Debug.getMemoryInfo(_MemoryInfo);
        return _MemoryInfo.dalvikPss;
    }

    public static  int GetNativePss()
    {
        Debug.getMemoryInfo(_MemoryInfo);
        return _MemoryInfo.nativePss;
    }

    /**
     * A fresh ActivityManager.MemoryInfo is filled on each call; both device getters need
     * UnityPlayer.currentActivity to be set.
     */
    public static long GetDeviceTotalMemory()
    {
        ActivityManager am = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mInfo);
        return mInfo.totalMem;
    }

    public static long GetDeviceAvailMemory()
    {
        ActivityManager am = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mInfo);
        return mInfo.availMem;
    }

}
