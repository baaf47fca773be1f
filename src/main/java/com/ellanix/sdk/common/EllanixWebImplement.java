/*
 * Builds request URLs from a server base chosen by setHost, sends them through the web client's
 * GET or POST helpers, and wraps each reply in a result object holding the HTTP status and a
 * parsed response. setHost has to run before the requests, because the URL fields start empty.
 * Every request path except the test-order one is appended to HTTPS_BASE_URL. Replies with status
 * 200 and a body go through getResponse, which reads the JSON code, data and msg fields; any other
 * reply leaves the parsed result null. The two getUrlParam overloads turn a map or a JSON object
 * into an ampersand-prefixed, URL-encoded query string.
 */
package com.ellanix.sdk.common;

import android.os.Handler;

import com.ellanix.sdk.WLOG;
import com.ellanix.sdk.api.EllanixSDK;
import com.ellanix.sdk.entity.EllanixResponse;
import com.ellanix.sdk.utils.EllanixLocalSaveUtil;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class EllanixWebImplement {

    public static final String HOST = "*.vendor.example";

    /**
     * These static, mutable bases are shared by every caller and stay empty until setHost runs, so
     * an earlier request gets only a bare path such as "/client/api/user/status".
     */
    public static String WEB_URL = "";
    public static String HTTPS_BASE_URL = "";

    private Handler handler;
    private final int TOAST_MESSAGE = 1;

    /**
     * Only DEV selects the development addresses; any other value, null included, falls to the
     * else branch and selects the production hosts.
     */
    public static void setHost(EllanixSDK.EllanixServerType type) {
        if (type == EllanixSDK.EllanixServerType.DEV) {
            WEB_URL = "http://172.16.10.10";
            HTTPS_BASE_URL = "http://203.0.113.10:8300";
        } else {
            WEB_URL = "https://sdk3.vendor.example";
            HTTPS_BASE_URL = "https://sdk1.vendor.example";            
        }
    }

    /**
     * Sends a GET for the user status with an empty second argument. If the client returns
     * nothing, the result object comes back exactly as constructed, with neither setter called.
     */
    public static EllanixHttpResult<EllanixResponse> getGameLoginInfo() {

        String link = HTTPS_BASE_URL + "/client/api/user/status";
        WLOG.d("link:" + link);
        EllanixHttpResponse response = EllanixWebClient.getMessage(link, "");

        EllanixHttpResult<EllanixResponse> httpResult = new EllanixHttpResult<>();
        EllanixResponse result = null;
        // Any status other than 200 (for example 401) or a missing body skips parsing, but the
        // status code is still recorded below, so callers can tell an HTTP failure from a parsed
        // reply.
        if (response == null || response.code != HttpURLConnection.HTTP_OK || response.body == null) {
            WLOG.e("request getGameLoginInfo filed,statusCode:" + (response == null ? null : response.code));
        } else {
            result = getResponse(response);
        }
        if (response != null) {
            httpResult.setResult(result);
            httpResult.setCode(response.code);
        }
        return httpResult;
    }

    /**
     * Adds appid, loginFrom "BINDGAME" and the locally saved "accessToken" value to the caller's
     * own JSONObject, then posts it. Keys with these names that the caller already set are
     * replaced, because JSONObject.put overwrites.
     */
    public static EllanixHttpResult<EllanixResponse> getBindStatus(JSONObject jsonObject) {
        try {
            jsonObject.put("appid", EllanixSDK.appId);
            jsonObject.put("loginFrom", "BINDGAME");
            jsonObject.put("visitorToken", EllanixLocalSaveUtil.getSpfi("accessToken"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String json = jsonObject.toString();
        WLOG.d("bindInfo json:" + json);

        String url = HTTPS_BASE_URL + "/client/open/login";
        WLOG.d("link:" + url);
        EllanixHttpResponse httpResponse = EllanixWebClient.postMessage(url, json);

        EllanixHttpResult<EllanixResponse> httpResult = new EllanixHttpResult<>();
        EllanixResponse result = null;
        if (httpResponse.code != HttpURLConnection.HTTP_OK || httpResponse.body == null) {
            WLOG.e("request getGameServerList filed,statusCode:" + httpResponse.code);
        } else {
            result = getResponse(httpResponse);
        }
        httpResult.setResult(result);
        httpResult.setCode(httpResponse.code);
        return httpResult;
    }

    /**
     * Follows the same GET pattern as getGameLoginInfo, but on the real-name status path, and also
     * logs the raw body before parsing.
     */
    public static EllanixHttpResult<EllanixResponse> getUserRealStatus() {

        String url = HTTPS_BASE_URL + "/client/api/user/realname/status";
        WLOG.d("link:" + url);
        EllanixHttpResponse httpResponse = EllanixWebClient.getMessage(url, "");

        EllanixHttpResult<EllanixResponse> httpResult = new EllanixHttpResult<>();
        EllanixResponse result = null;
        if (httpResponse == null || httpResponse.code != HttpURLConnection.HTTP_OK || httpResponse.body == null) {
            WLOG.e("request getUserRealStatus filed,statusCode:null");
        } else {
            WLOG.d("r code:" + httpResponse.code);
            WLOG.d("real status:" + httpResponse.body);
            result = getResponse(httpResponse);
        }
        if (httpResponse != null) {
            httpResult.setResult(result);
            httpResult.setCode(httpResponse.code);
        }
        return httpResult;
    }

    /**
     * Follows the same GET pattern to fetch the developer's server list; the parsed data object is
     * handed back to the caller as is.
     */
    public static EllanixHttpResult<EllanixResponse> getGameServerList() {

        String url = HTTPS_BASE_URL + "/client/api/developer/server/list";
        WLOG.d("link:" + url);
        EllanixHttpResponse httpResponse = EllanixWebClient.getMessage(url, "");

        EllanixHttpResult<EllanixResponse> httpResult = new EllanixHttpResult<>();
        EllanixResponse result = null;
        if (httpResponse == null || httpResponse.code != HttpURLConnection.HTTP_OK || httpResponse.body == null) {
            WLOG.e("request getGameServerList filed,statusCode:null");
        } else {
            WLOG.d("r code:" + httpResponse.code);
            result = getResponse(httpResponse);
        }
        if (httpResponse != null) {
            httpResult.setResult(result);
            httpResult.setCode(httpResponse.code);
        }
        return httpResult;
    }

    /**
     * Posts the four values as JSON strings. A null argument leaves its key out of the body, since
     * JSONObject.put with a null value removes the mapping.
     */
    public static EllanixHttpResult<EllanixResponse> updateUserGameInfo(String serverId, String serverName, String alias, String level) {

        String json = null;

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("serverId", serverId);
            jsonObject.put("serverName", serverName);
            jsonObject.put("alias", alias);
            jsonObject.put("level", level);
            json = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = HTTPS_BASE_URL + "/client/api/user/game/update";
        WLOG.d("link:" + url);
        WLOG.d("json:" + json);
        EllanixHttpResponse httpResponse = EllanixWebClient.postMessage(url, json);

        EllanixHttpResult<EllanixResponse> httpResult = new EllanixHttpResult<>();
        EllanixResponse result = null;
        if (httpResponse == null || httpResponse.code != HttpURLConnection.HTTP_OK || httpResponse.body == null) {
            WLOG.e("request update user game info filed,statusCode:" + httpResponse.code);
        } else {
            result = getResponse(httpResponse);
        }
        httpResult.setResult(result);
        httpResult.setCode(httpResponse.code);
        return httpResult;
    }

    /**
     * Posts the caller's JSON string unchanged to a fixed address that does not come from setHost,
     * so the chosen server type has no effect here.
     */
    public static EllanixHttpResult<EllanixResponse> GetTestOrder(String json) {

        String url = "http://203.0.113.10:8300/third/order/create";
        WLOG.d("link:" + url);
        WLOG.d("json:" + json);
        EllanixHttpResponse httpResponse = EllanixWebClient.postMessage(url, json);
        EllanixResponse result = null;
        EllanixHttpResult<EllanixResponse> httpResult = new EllanixHttpResult<>();
        if (httpResponse == null || httpResponse.code != HttpURLConnection.HTTP_OK || httpResponse.body == null) {
            WLOG.e("request update user game info filed,statusCode:" + httpResponse.code);
        } else {
            result = getResponse(httpResponse);
        }
        httpResult.setResult(result);
        httpResult.setCode(httpResponse.code);
        return httpResult;
    }

    /**
     * Parses a body such as {"code":0,"data":{"id":"1"},"msg":""} into code 0, that data object
     * and a null message. A missing or non-numeric "code" makes getInt throw, and so does a "data"
     * value that is not an object (an array, say); in those cases the whole response becomes null.
     */
    private static EllanixResponse getResponse(EllanixHttpResponse httpResponse) {

        EllanixResponse response = new EllanixResponse();
        String content = httpResponse.body;
        WLOG.d("r body:" + httpResponse.body);
        try {
            JSONObject jsonObject = new JSONObject(content);
            response.setCode(jsonObject.getInt("code"));
            String dataStr = jsonObject.optString("data");
            // optString returns "" for an absent key and "null" for a JSON null, so both cases
            // leave data unset.
            if (!dataStr.equals("") && !dataStr.equals("null")) {
                response.setData(new JSONObject(dataStr));
            }
            String messageStr = jsonObject.optString("msg");
            // An empty or absent msg is stored as null, so callers see no message in either case.
            if (messageStr.equals("")) {
                messageStr = null;
            }
            response.setMessage(messageStr);
        } catch (JSONException e) {
            e.printStackTrace();
            response = null;
        }
        return response;
    }

    /**
     * Prefixes every pair with "&", the first included: {a=1, b="x y"} gives "&a=1&b=x+y", in the
     * map's iteration order. A null value becomes "a=" and an empty map gives "". An encoding
     * error discards everything built so far and returns null.
     */
    public static String getUrlParam(Map<String, String> map){
        StringBuilder result = new StringBuilder();
        Set<Map.Entry<String, String>> entrys = map.entrySet();
        for (Map.Entry<String, String> param : entrys) {
            result.append("&");
            try {
                result.append(URLEncoder.encode(param.getKey(),"UTF-8"));
                result.append("=");
                String value = param.getValue() != null ? param.getValue() :"";
                result.append(URLEncoder.encode(value,"UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        }
        return result.toString();
    }

    /**
     * Does the same for a JSON object in the order keys() yields them. optString turns non-string
     * values into text, so 5 becomes "5" and a nested object is encoded as its JSON text.
     */
    public static String getUrlParam(JSONObject jsonObject) {
        Iterator<String> keys = jsonObject.keys();
        StringBuilder result = new StringBuilder();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = jsonObject.optString(key);
            result.append("&");
            try {
                result.append(URLEncoder.encode(key,"UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(value,"UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        }
        return result.toString();
    }

}
