/*
 * Runs Facebook sign-in and sign-out and reports outcomes through IT.onPluginRetCallback. login
 * first clears any earlier session and builds the read-permission list. In game mode, when the
 * Facebook SDK is at least 6.4.0, it swaps public_profile for gaming permissions. It then stores
 * an activity-result handler under key 1 in FacebookLifeCycleObserver's shared queue, registers a
 * login callback on the same CallbackManager and starts the Facebook login. The handler passes
 * activity results to that CallbackManager, which fires success, cancel or error, and the handler
 * removes itself from the queue. Both login and logout also send a report log entry.
 */
package com.syrotro.gcloud.msdk.login;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.syrotro.gcloud.msdk.FacebookLifeCycleObserver;
import com.syrotro.gcloud.msdk.api.MSDKBaseParams;
import com.syrotro.gcloud.msdk.api.MSDKPlatform;
import com.syrotro.gcloud.msdk.api.MSDKRet;
import com.syrotro.gcloud.msdk.api.login.MSDKLoginParams;
import com.syrotro.gcloud.msdk.api.login.MSDKLoginPluginInfo;
import com.syrotro.gcloud.msdk.api.login.MSDKLoginRet;
import com.syrotro.gcloud.msdk.common.FacebookUtil;
import com.syrotro.gcloud.msdk.core.interfaces.IActivityEventHandler;
import com.syrotro.gcloud.msdk.core.login.LoginInterface;
import com.syrotro.gcloud.msdk.tools.IT;
import com.syrotro.gcloud.msdk.tools.MSDKLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLogin implements LoginInterface {
    private final String FACEBOOK_LOGIN_REPORT_TYPE = "FacebookLogin";
    private final String FACEBOOK_GAME_MIN_SDK_VERSION = "6.4.0";

    /**
     * Replaced in the constructor by the FACEBOOK_LOGIN_MODE config value; "Game", in any case,
     * turns on gaming permissions.
     */
    private String mLoginMode = "App";

    public FacebookLogin(String seqID) {
        MSDKLog.d("[ " + seqID + "] Facebook Login initialize start");
        FacebookUtil.initialize(seqID);
        mLoginMode = IT.getConfig("FACEBOOK_LOGIN_MODE", "App");
    }

    @Override
    public void login(final MSDKLoginParams loginParams) {
        MSDKLog.d("[ " + loginParams.seqID + " ] methodID : " + loginParams.methodID + ", login with permissions : " + loginParams.permissions + ", extra : " + loginParams.extraJson);
        // Any session left over from an earlier login is cleared before the new login starts.
        LoginManager.getInstance().logOut();

        List<String> permissionNeeds = new ArrayList<String>();

        if (IT.isNonEmpty(loginParams.permissions)) {
            // Spaces around the commas are dropped, so "email, public_profile" gives "email" and
            // "public_profile".
            Collections.addAll(permissionNeeds, loginParams.permissions.trim().split("\\s*,\\s*"));
        }

        // && binds tighter than ||, so game mode applies when subChannel is exactly "Game" or when
        // the configured mode is "Game" ignoring case.
        if (IT.isNonEmpty(loginParams.subChannel) && loginParams.subChannel.equals("Game") ||
                mLoginMode.equalsIgnoreCase("Game")) {
            // Example: compareVersion("6.3.1", "6.4.0") gives 3 - 4 = -1 at the second segment, so
            // the gaming permissions are skipped and only the message below is logged.
            if(compareVersion(FacebookSdk.getSdkVersion(), FACEBOOK_GAME_MIN_SDK_VERSION) >= 0) {
                // public_profile is swapped out for the two gaming permissions; the contains
                // checks keep each gaming permission from being added twice.
                if(permissionNeeds.contains("public_profile")) {
                    permissionNeeds.remove("public_profile");
                }

                if (!permissionNeeds.contains("gaming_profile")) {
                    permissionNeeds.add("gaming_profile");
                }

                if (!permissionNeeds.contains("gaming_user_picture")) {
                    permissionNeeds.add("gaming_user_picture");
                }
            } else {
                MSDKLog.d("facebook sdk version is too low to support Gaming, please update your sdk !");
            }
        }
        MSDKLog.d("[ " + loginParams.seqID + " ] facebook permission list : " + Arrays.deepToString(permissionNeeds.toArray()));
        // A fresh CallbackManager for each login; the activity handler and the registered callback
        // share it, which routes onActivityResult into the callbacks below.
        final CallbackManager callbackManager = CallbackManager.Factory.create();

        FacebookLifeCycleObserver.mActivityMessageQueue.put(1, new IActivityEventHandler() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                MSDKLog.d("[ " + loginParams.seqID + " ] onActivityResult, requestCode : " + requestCode + ", resultCode : " + resultCode);
                callbackManager.onActivityResult(requestCode, resultCode, data);
                // Deleting key 1 right after forwarding means this handler serves only one
                // activity result.
                FacebookLifeCycleObserver.mActivityMessageQueue.delete(1);
            }

            @Override
            public void onDestroy() {
                MSDKLog.d("[ " + loginParams.seqID + " ] onDestroy");
                FacebookLifeCycleObserver.mActivityMessageQueue.delete(1);
            }
        });

        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        MSDKLog.d("[ " + loginParams.seqID + " ] onSuccess");
                        notifyLoginParams(loginParams.seqID, loginParams.methodID, loginResult.getAccessToken());
                    }

                    @Override
                    public void onCancel() {
                        MSDKLog.d("[ " + loginParams.seqID + " ] onCancel");
                        // Cancel and error both report on callback 101 with the caller's methodID,
                        // while success goes out from notifyLoginParams on 109.
                        IT.onPluginRetCallback(101,
                                new MSDKLoginRet(loginParams.methodID, 2, -1), loginParams.seqID);
                    }

                    @Override
                    public void onError(FacebookException error) {
                        MSDKLog.e("[ " + loginParams.seqID + " ] onError,  msg : " + error.getMessage());
                        IT.onPluginRetCallback(101,
                                new MSDKLoginRet(loginParams.methodID, 9999, "facebook error occur", -1, error.getMessage()), loginParams.seqID);
                    }
                });

        try {
            // A throw here is reported on callback 101 like onError, but with 11 where onError
            // passes -1.
            LoginManager.getInstance().logInWithReadPermissions(MSDKPlatform.getActivity(), permissionNeeds);
        } catch (Exception e) {
            MSDKLog.e("[ " + loginParams.seqID + " ] logInWithReadPermissions error, message : " + e.getMessage());
            IT.onPluginRetCallback(101,
                    new MSDKLoginRet(loginParams.methodID, 9999, "facebook error occur", 11, e.getMessage()), loginParams.seqID);
        }

        // If building the JSON fails, reportJson stays null and the report is still sent.
        String reportJson = null;
        JSONObject reportData = new JSONObject();
        try {
            reportData.put("method", "logInWithReadPermissions");
            reportJson = reportData.toString();
        } catch (JSONException e) {
            MSDKLog.e("[ " + loginParams.seqID + " ] reportLog json error, message : " + e.getMessage());
        }
        IT.reportLog(FACEBOOK_LOGIN_REPORT_TYPE, loginParams.seqID, reportJson);
    }

    @Override
    public void logout(final MSDKBaseParams logoutParams) {
        // Logout has no failure path: success is reported on callback 108 as soon as logOut
        // returns.
        LoginManager.getInstance().logOut();

        MSDKLog.d("[ " + logoutParams.seqID + " ] logout success");
        IT.onPluginRetCallback(108,
                new MSDKRet(117, 0), logoutParams.seqID);

        // A fixed literal, in the same shape that login builds with JSONObject.
        String reportJson = "{\"method\":\"logOut\"}";
        IT.reportLog(FACEBOOK_LOGIN_REPORT_TYPE, logoutParams.seqID, reportJson);
    }

    private void notifyLoginParams(String seqID, int methodID, AccessToken accessToken) {
        // Sends the token as {"access_token": ...} in pluginData, with channel Facebook and
        // channelID 4.
        MSDKLoginPluginInfo loginPluginInfo = new MSDKLoginPluginInfo(methodID);

        loginPluginInfo.channel = "Facebook";
        loginPluginInfo.channelID = 4;

        JSONObject loginFacebookObj = new JSONObject();
        try {
            loginFacebookObj.put("access_token", accessToken.getToken());
            loginPluginInfo.pluginData = loginFacebookObj.toString();
        } catch (JSONException e) {
            MSDKLog.e("[ " + seqID + " ] login json op error: " + e.getMessage());
        }
        MSDKLog.d("[ " + seqID + " ] methodID : " + methodID + ", pluginResult : " + loginPluginInfo.toString());
        IT.onPluginRetCallback(109, loginPluginInfo, seqID);
    }

    // Compares dotted version strings segment by segment as numbers
    private static int compareVersion(String left, String right) {
        // Missing segments count as 0, so "6.4" equals "6.4.0"; the result is the first nonzero
        // segment difference, e.g. "6.10" against "6.4.0" gives 10 - 4 = 6, which is positive.
        String[] leftParts = left.split("\\.");
        String[] rightParts = right.split("\\.");
        for (int i = 0; i < Math.max(leftParts.length, rightParts.length); i++) {
            int diff = leadingNumber(leftParts, i) - leadingNumber(rightParts, i);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    /**
     * Reads only the digits at the start of a segment, so "0-beta" reads as 0, and a segment with
     * no leading digit also reads as 0.
     */
    private static int leadingNumber(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        String part = parts[index];
        int value = 0;
        for (int i = 0; i < part.length() && Character.isDigit(part.charAt(i)); i++) {
            value = value * 10 + (part.charAt(i) - '0');
        }
        return value;
    }
}
