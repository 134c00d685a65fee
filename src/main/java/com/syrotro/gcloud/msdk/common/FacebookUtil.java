/*
 * Logs the linked Facebook SDK version, tagged with the caller's seqID; no other setup happens
 * here.
 */
package com.syrotro.gcloud.msdk.common;

import com.facebook.FacebookSdk;
import com.syrotro.gcloud.msdk.tools.MSDKLog;

public class FacebookUtil {
    public static void initialize(String seqID) {
        MSDKLog.d("[ " + seqID + " ] Facebook SDK version " + FacebookSdk.getSdkVersion());
    }
}
