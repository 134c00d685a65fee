/*
 * Result object that plugins fill and IT.onPluginRetCallback turns into JSON for Unity. Subclasses
 * extend toJSON by calling super.toJSON() and chaining their own keys onto the returned object.
 */
package com.syrotro.gcloud.msdk.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plugin result; toString gives its fields as JSON, null fields left out.
 */
public class MSDKRet {
    public int methodNameID;
    public int retCode;
    public String retMsg;
    public int thirdCode;
    public String thirdMsg;
    public String extraJson;

    /**
     * Short form for results with no messages and thirdCode 0.
     */
    public MSDKRet(int methodNameID, int retCode) {
        this(methodNameID, retCode, null, 0, null);
    }

    public MSDKRet(int methodNameID, int retCode, String retMsg, int thirdCode, String thirdMsg) {
        this.methodNameID = methodNameID;
        this.retCode = retCode;
        this.retMsg = retMsg;
        this.thirdCode = thirdCode;
        this.thirdMsg = thirdMsg;
    }

    /**
     * Overriders keep these six keys because they build on this object instead of a fresh one.
     */
    public JSONObject toJSON() throws JSONException {
        return new JSONObject()
                .put("methodNameID", methodNameID)
                .put("retCode", retCode)
                .put("retMsg", retMsg)
                .put("thirdCode", thirdCode)
                .put("thirdMsg", thirdMsg)
                .put("extraJson", extraJson);
    }

    @Override
    public String toString() {
        try {
            return toJSON().toString();
        } catch (JSONException e) {
            // Falls back to Object.toString instead of letting the checked exception escape.
            return super.toString();
        }
    }
}
