/*
 * Push result whose methodNameID starts at 0; it adds the notification text and a type code after
 * the base fields in its JSON.
 */
package com.syrotro.gcloud.msdk.api.push;

import com.syrotro.gcloud.msdk.api.MSDKRet;

import org.json.JSONException;
import org.json.JSONObject;

public class MSDKPushRet extends MSDKRet {
    public String notification;
    public int type;

    public MSDKPushRet(int retCode) {
        super(0, retCode);
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return super.toJSON()
                .put("notification", notification)
                .put("type", type);
    }
}
