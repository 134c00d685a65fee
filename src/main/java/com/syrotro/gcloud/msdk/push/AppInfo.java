/*
 * Looks up a package's process among the running ones by exact name match and reports whether it
 * exists or is in the foreground; both checks share findProcess.
 */
package com.syrotro.gcloud.msdk.push;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import java.util.List;

/**
 * The state of an app's process, from ActivityManager's running processes.
 */
public class AppInfo {
    public static boolean isAppRunning(Context context, String packageName) {
        return findProcess(context, packageName) != null;
    }

    public static boolean isAppForeground(Context context, String packageName) {
        RunningAppProcessInfo process = findProcess(context, packageName);
        return process != null && process.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    private static RunningAppProcessInfo findProcess(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A null list reads as not running; a process whose name differs from the package name,
        // such as one with a ":remote" suffix, never matches.
        List<RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (RunningAppProcessInfo process : processes) {
                if (packageName.equals(process.processName)) {
                    return process;
                }
            }
        }
        return null;
    }
}
