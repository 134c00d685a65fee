package com.syrotro.gcloud.msdk.tools;

import android.app.Activity;

import com.syrotro.gcloud.msdk.api.MSDKPlatform;
import com.syrotro.gcloud.msdk.api.MSDKRet;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MSDK helpers: string checks, sequence ids, the key=value config shipped in the app's assets,
 * report lines, and plugin results handed to the game through Unity.
 */
public class IT {
    private static final String CONFIG_FILE = "MSDKConfig.ini";
    private static final String CALLBACK_OBJECT = "_GameMain_";
    private static final String CALLBACK_METHOD = "MSDKPluginRetCallback";

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNonEmpty(String value) {
        return !isEmpty(value);
    }

    public static String createSequenceId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Reads the config on every call; the default comes back when the key, the file or the
     * activity is missing.
     */
    public static String getConfig(String key, String defaultValue) {
        Activity activity = MSDKPlatform.getActivity();
        if (activity == null) {
            return defaultValue;
        }
        Properties config = new Properties();
        try (InputStream in = activity.getAssets().open(CONFIG_FILE)) {
            config.load(in);
        } catch (IOException e) {
            MSDKLog.e("read " + CONFIG_FILE + " error: " + e.getMessage());
        }
        return config.getProperty(key, defaultValue);
    }

    /**
     * The report server can't be reached from here, so the report is only logged.
     */
    public static void reportLog(String type, String seqID, String json) {
        MSDKLog.d("[ " + seqID + " ] report " + type + " : " + json);
    }

    /**
     * Sends the result's fields with the callback id and seqID to the game as one JSON object.
     */
    public static void onPluginRetCallback(int id, MSDKRet ret, String seqID) {
        try {
            JSONObject json = ret.toJSON().put("id", id).put("seqID", seqID);
            UnityPlayer.UnitySendMessage(CALLBACK_OBJECT, CALLBACK_METHOD, json.toString());
        } catch (JSONException e) {
            MSDKLog.e("[ " + seqID + " ] plugin ret " + id + " json error: " + e.getMessage());
        }
    }
}
