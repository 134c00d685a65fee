package com.syrotro.gcloud.msdk.api;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * The game's activity, as Unity holds it.
 */
public class MSDKPlatform {
    public static Activity getActivity() {
        return UnityPlayer.currentActivity;
    }

    /**
     * Null once the activity is finishing.
     */
    public static Activity getActivityCur() {
        Activity activity = getActivity();
        return activity == null || activity.isFinishing() ? null : activity;
    }
}
