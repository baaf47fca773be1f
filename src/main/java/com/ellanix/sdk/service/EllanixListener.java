/*
 * Forwards named events to the listener the app registered with the SDK, and drops them silently
 * when no listener is set. Errors are wrapped as JSON.
 */
package com.ellanix.sdk.service;

import com.ellanix.sdk.api.EllanixSDK;
import com.ellanix.sdk.api.EllanixSDKListener;

import org.json.JSONException;
import org.json.JSONObject;

public class EllanixListener {

    public static void callback(String message, String data) {
        EllanixSDKListener listener = EllanixSDK.getSDKListener();

        if (listener != null) {
            listener.callback(message, data);
        }
    }

    public static void callbackError(String errorType, String message) {
        EllanixSDKListener listener = EllanixSDK.getSDKListener();
        if (listener != null) {
            // For example, callbackError("LOGIN_ERROR", "x") delivers event "ERROR" with
            // {"message":"x","errorType":"LOGIN_ERROR"}.
            JSONObject errorData = new JSONObject();

            try {
                errorData.put("message", message);
                errorData.put("errorType", errorType);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            listener.callback("ERROR", errorData.toString());
        }
    }

}
