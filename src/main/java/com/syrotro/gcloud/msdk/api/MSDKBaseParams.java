/*
 * Base of MSDK call parameters; seqID is echoed in logs and results.
 */
package com.syrotro.gcloud.msdk.api;

public class MSDKBaseParams {
    public String seqID;
}
