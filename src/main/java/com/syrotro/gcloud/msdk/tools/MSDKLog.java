package com.syrotro.gcloud.msdk.tools;

import android.util.Log;

/**
 * MSDK log lines, all under one tag.
 */
public class MSDKLog {
    private static final String TAG = "MSDK";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
