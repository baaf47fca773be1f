/*
 * Runs the account flow against the SDK's web API. It checks for a locally saved token and opens
 * the web login screen when there is none. The blocking workers getGameLoginInfo and
 * getBindStatusInfo are wrapped in new threads by sdkLogin, sdkMain and checkBindStatus. Outcomes
 * reach the app either as EllanixListener events or by opening SDK screens. Success listeners run
 * on the worker thread, not the caller's.
 */
package com.ellanix.sdk.service;

import android.content.Context;

import com.ellanix.sdk.api.EllanixSDK;
import com.ellanix.sdk.common.EllanixHttpResult;
import com.ellanix.sdk.common.EllanixWebImplement;
import com.ellanix.sdk.entity.EllanixResponse;
import com.ellanix.sdk.utils.EllanixLocalSaveUtil;

import org.json.JSONException;
import org.json.JSONObject;

import javax.net.ssl.HttpsURLConnection;

public class EllanixLoginService {

    /**
     * Returns the token, or null after starting web login; callers must stop when they get null.
     */
    public static String checkLoginState(Context context) {
        String token = EllanixLocalSaveUtil.getSpfi("accessToken");
        if (token == null) {
            EllanixSDK.showWebLoginActivity(context);
            return null;
        }
        return token;
    }

    /**
     * The listener is invoked only when the bind request returns code 0.
     */
    public static void checkBindStatus(final Context context, final EllanixLoginInfoListener listener) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                getBindStatusInfo(context, listener);
            }
        };
        thread.start();
    }

    public static void sdkLogin(final Context context) {

        // The token check runs on the caller's thread, before any worker thread starts.
        String token = checkLoginState(context);
        if (token == null) {
            return;
        }

        Thread thread = new Thread() {
            @Override
            public void run() {
                getGameLoginInfo(context, new EllanixLoginInfoListener() {
                    @Override
                    public void onSuccess(Context context, EllanixResponse response) {
                        try {
                            // getJSONObject throws when "info" is missing or is not an object, and
                            // that case is reported as a LOGIN_ERROR event.
                            JSONObject info = response.getData().getJSONObject("info");
                            EllanixListener.callback("LOGIN_SUCCESS", info.toString());
                        } catch (JSONException e) {
                            EllanixListener.callbackError("LOGIN_ERROR", e.getMessage());
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
        thread.start();
    }

    public static void sdkMain(final Context context, final EllanixCheckUserState listener) {
        String token = checkLoginState(context);
        if (token == null) {
            return;
        }

        Thread thread = new Thread() {
            @Override
            public void run() {
                getGameLoginInfo(context, new EllanixLoginInfoListener() {
                    @Override
                    public void onSuccess(Context context, EllanixResponse response) {
                        listener.onSuccess(context);
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * Blocks on the network, so call it from a worker thread. HTTP 200 with code 0 and complete
     * true calls onSuccess, and with complete false opens the activation screen. HTTP 200 with
     * code -401 or -99 opens web login only. Any other code, for example 5, opens web login and
     * also sends REQUEST_FAIL. A non-200 status sends an error and opens no screen.
     */
    public static void getGameLoginInfo(final Context context, EllanixLoginInfoListener listener) {
        EllanixHttpResult<EllanixResponse> result = EllanixWebImplement.getGameLoginInfo();
        if (result.code == HttpsURLConnection.HTTP_OK) {
            EllanixResponse response = result.result;
            if (response.getCode() == 0) {
                // optBoolean yields false when "complete" is absent, which leads to the activation
                // screen.
                if (response.getData().optBoolean("complete")) {
                    listener.onSuccess(context, response);
                } else {
                    EllanixSDK.showActiveActivity(context);
                }
            } else {
                // Both branches open web login; only the second one also reports an error.
                if (response.getCode() == -401 || response.getCode() == -99) {
                    EllanixSDK.showWebLoginActivity(context);
                } else {
                    EllanixSDK.showWebLoginActivity(context);
                    EllanixListener.callbackError(
                            "REQUEST_FAIL",
                            "request game info filed,code:" + response.getCode() + ",message:" + response.getMessage()
                    );
                }
            }
        } else {
            EllanixListener.callbackError(
                    "REQUEST_FAIL",
                    "request game info filed, http code:" + result.code
            );
        }
    }

    public static void getBindStatusInfo(final Context context, final EllanixLoginInfoListener listener) {

        // getGamesBindInfo returns null when BIND_INFO is not valid JSON, and that null is passed
        // on as is.
        EllanixHttpResult<EllanixResponse> checkBindStatusInfo = EllanixWebImplement.getBindStatus(EllanixInfo.getGamesBindInfo());
        if (checkBindStatusInfo.code == HttpsURLConnection.HTTP_OK) {
            EllanixResponse response = checkBindStatusInfo.result;
            if (response.getCode() == 0) {
                listener.onSuccess(context, response);
            } else if (response.getCode() == 7777) {
                EllanixSDK.showBindActivity(context, listener);
            } else {
                EllanixListener.callbackError(
                        "BIND_REQUEST_FAIL",
                        "request bind info filed,code:" + response.getCode() + ",message:" + response.getMessage()
                );
            }
        } else {
            EllanixListener.callbackError(
                    "BIND_REQUEST_FAIL",
                    "request bind info filed, http code:" + checkBindStatusInfo.code
            );
        }
    }

    public static void getUserRealStatus() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                EllanixHttpResult<EllanixResponse> result = EllanixWebImplement.getUserRealStatus();
                // With HTTP 200 but a non-zero code, no event is sent at all.
                if (result.code == HttpsURLConnection.HTTP_OK) {
                    EllanixResponse response = result.result;
                    if (response.getCode() == 0) {
                        EllanixListener.callback("GET_REAL_STATUS", response.getData().toString());
                    }
                } else {
                    EllanixListener.callbackError(
                            "REAL_REQUEST_FAIL",
                            "request real info filed, http code:" + result.code
                    );
                }
            }
        };
        thread.start();
    }


    public static void getGameServerList() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                EllanixHttpResult<EllanixResponse> result = EllanixWebImplement.getGameServerList();
                // Unlike the other requests, a non-200 status sends no error event.
                if (result.code == HttpsURLConnection.HTTP_OK) {
                    EllanixResponse response = result.result;
                    if (response.getCode() == 0) {
                        // Starts empty, so when serverList is missing or is not an array,
                        // GET_SERVER_LIST still fires with an empty string.
                        String serverList = "";
                        try {
                            serverList = response.getData().getJSONArray("serverList").toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        EllanixListener.callback("GET_SERVER_LIST", serverList);
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Success-only callbacks; failures go through EllanixListener events or SDK screens instead.
     */
    public static abstract class EllanixLoginInfoListener {
        public abstract void onSuccess(Context context, EllanixResponse response);
    }

    public static abstract class EllanixCheckUserState {
        public abstract void onSuccess(Context context);
    }
}
