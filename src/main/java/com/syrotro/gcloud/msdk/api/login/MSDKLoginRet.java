/*
 * Login result with no extra fields; the three-argument form leaves both messages null, so toJSON
 * omits retMsg and thirdMsg.
 */
package com.syrotro.gcloud.msdk.api.login;

import com.syrotro.gcloud.msdk.api.MSDKRet;

public class MSDKLoginRet extends MSDKRet {
    public MSDKLoginRet(int methodNameID, int retCode, int thirdCode) {
        super(methodNameID, retCode, null, thirdCode, null);
    }

    public MSDKLoginRet(int methodNameID, int retCode, String retMsg, int thirdCode, String thirdMsg) {
        super(methodNameID, retCode, retMsg, thirdCode, thirdMsg);
    }
}
