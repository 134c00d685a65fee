/*
 * Contract each login channel implements: login takes full login parameters, logout only the base
 * seqID.
 */
package com.syrotro.gcloud.msdk.core.login;

import com.syrotro.gcloud.msdk.api.MSDKBaseParams;
import com.syrotro.gcloud.msdk.api.login.MSDKLoginParams;

/**
 * A login channel plugin.
 */
public interface LoginInterface {
    void login(MSDKLoginParams loginParams);

    void logout(MSDKBaseParams logoutParams);
}
