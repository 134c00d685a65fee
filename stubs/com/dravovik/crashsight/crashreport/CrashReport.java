// Stand-in for the crash-report SDK that CrashSightAgent starts by reflection (it can't be had):
// keeps what the last init was given and installs an uncaught-exception handler that logs the
// crash under that app id and hands it on to the previous handler.
package com.dravovik.crashsight.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {
    private static final String TAG = "CrashReport";

    public static Context context;
    public static String appId;
    public static boolean debugMode;
    public static UserStrategy userStrategy;

    public static class UserStrategy {
    }

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
        initCrashReport(context, appId, isDebug, null);
    }

    public static void initCrashReport(Context context, String appId, boolean isDebug, UserStrategy strategy) {
        CrashReport.context = context;
        CrashReport.appId = appId;
        CrashReport.debugMode = isDebug;
        CrashReport.userStrategy = strategy;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            Log.e(TAG, "crash in " + thread.getName() + " reported under app id " + appId, error);
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        });
        Log.i(TAG, "initCrashReport appId=" + appId + " debug=" + isDebug + " strategy=" + strategy);
    }
}
