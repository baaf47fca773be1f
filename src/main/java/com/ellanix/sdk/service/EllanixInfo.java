package com.ellanix.sdk.service;

import com.ellanix.sdk.api.EllanixSDK;
import com.ellanix.sdk.api.EllanixSDKInfoCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class EllanixInfo {

    /**
     * Parses the BIND_INFO string from the SDK info callback, and returns null when it does not
     * parse as JSON. A missing BIND_INFO gives an empty object.
     */
    public static JSONObject getGamesBindInfo() {
        EllanixSDKInfoCallback infoCallback = EllanixSDK.getSDKInfo();
        String bindInfo = infoCallback.getInfo("BIND_INFO", null);
        JSONObject jsonObject = null;

        try {
           jsonObject = new JSONObject(bindInfo == null ? "{}" : bindInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
