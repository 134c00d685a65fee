package com.TORVOZO;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.unity3d.player.UnityPlayer;

/**
 * Static wrappers for Unity. Debug values are in kilobytes and ActivityManager values are in
 * bytes. One shared Debug.MemoryInfo is refilled on every call.
 */
public class AndroidMemoryCenter {

    static Debug.MemoryInfo _MemoryInfo1 = new Debug.MemoryInfo();

    public static int GetTotalPss()
    {
        int ret = 0;
        Debug.getMemoryInfo(_MemoryInfo1);
        ret = _MemoryInfo1.getTotalPss();
        return ret;
    }

    public static  int GetDalvikPss()
    {
        int ret = 0;
        Debug.getMemoryInfo(_MemoryInfo1);
        ret = _MemoryInfo1.dalvikPss;
        return ret;
    }

    public static  int GetNativePss()
    {
        int ret = 0;
        Debug.getMemoryInfo(_MemoryInfo1);
        ret = _MemoryInfo1.nativePss;
        return ret;
    }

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
