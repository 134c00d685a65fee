package com.syrotro.gcloud.msdk.api.login;

import com.syrotro.gcloud.msdk.api.MSDKRet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a login plugin hands back on success: its channel and the channel's own data.
 */
public class MSDKLoginPluginInfo extends MSDKRet {
    public String channel;
    public int channelID;
    public String pluginData;

    public MSDKLoginPluginInfo(int methodID) {
        super(methodID, 0);
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return super.toJSON()
                .put("channel", channel)
                .put("channelID", channelID)
                .put("pluginData", pluginData);
    }
}
