/*
 * Parameters a login plugin receives: permissions, subChannel and extra JSON beside seqID.
 */
package com.syrotro.gcloud.msdk.api.login;

import com.syrotro.gcloud.msdk.api.MSDKBaseParams;

public class MSDKLoginParams extends MSDKBaseParams {
    public int methodID;
    /** Comma-separated. */
    public String permissions;
    public String subChannel;
    public String extraJson;
}
