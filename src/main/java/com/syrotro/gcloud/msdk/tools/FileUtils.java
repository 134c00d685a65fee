package com.syrotro.gcloud.msdk.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.syrotro.gcloud.msdk.api.MSDKPlatform;

/**
 * MSDK flags kept in the app's SharedPreferences.
 */
public class FileUtils {
    private static final String PREFERENCES_NAME = "msdk_preferences";

    private static SharedPreferences preferences() {
        return MSDKPlatform.getActivity().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getSharePreferenceBooleanByKey(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    /**
     * commitNow writes to disk before returning; otherwise the write is applied in the background.
     */
    public static void setSharePreference(String key, boolean value, boolean commitNow) {
        SharedPreferences.Editor editor = preferences().edit().putBoolean(key, value);
        if (commitNow) {
            editor.commit();
        } else {
            editor.apply();
        }
    }
}
