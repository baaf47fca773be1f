/*
 * Stores the app credentials, server choice and display settings in static fields, then opens the
 * SDK's web pages in PortraitActivity or LandscapeActivity, whichever the type field selects.
 * initSDK must run first: every show method, login and updateUserGameInfo call checkInit, which
 * throws while appId or appKey is null. Each page is started by an Intent whose "urlKey" extra
 * names it, sometimes with "urlParams", "urlPage" or "detailUrl". In BIND mode, showMainActivity
 * and showSdkActivity first run EllanixLoginService.checkBindStatus, save any returned token and
 * phone under "accessToken" and "account", and only then open the page.
 */
package com.ellanix.sdk.api;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.ellanix.sdk.WLOG;
import com.ellanix.sdk.activity.BaseActivity;
import com.ellanix.sdk.activity.LandscapeActivity;
import com.ellanix.sdk.activity.PortraitActivity;
import com.ellanix.sdk.common.EllanixWebImplement;
import com.ellanix.sdk.entity.EllanixResponse;
import com.ellanix.sdk.service.EllanixLoginService;
import com.ellanix.sdk.service.EllanixUserGameService;
import com.ellanix.sdk.utils.EllanixLocalSaveUtil;
import com.ellanix.sdk.utils.EllanixSystemUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EllanixSDK {

    /**
     * Read only by getActivityClass: PORTRAIT selects PortraitActivity and any other value selects
     * LandscapeActivity.
     */
    public enum EllanixSDKActivityType {
        LANDSCAPE, PORTRAIT
    }

    /**
     * BIND makes showMainActivity and showSdkActivity check the binding and store its credentials
     * before opening a page; ELLANIX_REGIST opens the page directly.
     */
    public enum EllanixSDKMode {
        ELLANIX_REGIST, BIND
    }

    /**
     * Passed to EllanixWebImplement.setHost in initSDK, which picks the server the SDK talks to.
     */
    public enum EllanixServerType {
        DEV, PROD
    }

    /**
     * Appended to "EllanixSdk v" by getVersion.
     */
    public static final String VERSION = "3.1";

    /**
     * Both stay null until initSDK runs, and checkInit tests them to decide whether the SDK has
     * been set up.
     */
    public static String appId;
    public static String appKey;

    /**
     * SDK是否显示
     */
    public static boolean ellanixSDKShow = false;

    /**
     * Set and read through setSDKListener and getSDKListener; this class only holds the listener
     * and never calls it.
     */
    private static EllanixSDKListener listener;
    private static EllanixSDKInfoCallback info;

    /**
     * Portrait is the default until setSDKType changes it, so pages open in PortraitActivity
     * unless the host chooses otherwise.
     */
    private static EllanixSDKActivityType type = EllanixSDKActivityType.PORTRAIT;
    private static EllanixSDKMode mode = EllanixSDKMode.ELLANIX_REGIST;

    /**
     * Saved by showBindActivity and used once by bindSuccess, which clears it before it calls
     * back.
     */
    private static EllanixLoginService.EllanixLoginInfoListener bindCallback = null;


    /**
     * 初始化Gfanx SDK
     *
     * @param id          游戏或触屏的id
     * @param key         游戏或触屏的key
     * @param serverType  开发服还是正式服
     * @param application ，记得要在你的CustomApplication中初始化
     */
    public static void initSDK(String id, String key, EllanixServerType serverType, Application application) {
        // Credentials are stored first so checkInit passes for every later call, even before the
        // host and storage contexts are set up.
        appId = id;
        appKey = key;
        EllanixWebImplement.setHost(serverType);
        // Local storage needs the application context before any token is read or written,
        // including the reads the web client makes for its Authorization header.
        EllanixLocalSaveUtil.initContext(application);
        EllanixSystemUtils.initContext(application);
    }


    public static void setSDKListener(EllanixSDKListener ellanixSDKListener) {
        listener = ellanixSDKListener;
    }

    public static void setSDKInfoCallback(EllanixSDKInfoCallback callback) {
        info = callback;
    }

    public static void setSDKType(EllanixSDKActivityType newType) {
        type = newType;
    }

    public static void setSDKMode(EllanixSDKMode newMode) {
        mode = newMode;
    }

    public static EllanixSDKListener getSDKListener() {
        return listener;
    }

    public static EllanixSDKInfoCallback getSDKInfo() {
        return info;
    }

    /**
     * 登录接口
     *
     * @param context
     */
    public static void login(Context context) {
        // Fails fast if the SDK is not set up, and otherwise leaves the whole login flow to
        // EllanixLoginService.
        checkInit();
        EllanixLoginService.sdkLogin(context);
    }


    /**
     * 清除登陆状态
     */
    public static void cleanLoginState() {
        // Writes null to the three stored login values and does not call checkInit, so it can run
        // before initSDK.
        EllanixLocalSaveUtil.setSpfi("refreshToken", null);
        EllanixLocalSaveUtil.setSpfi("accessToken", null);
        EllanixLocalSaveUtil.setSpfi("account", null);

        // Closes the SDK page that is showing, if there is one that is still alive, so the user
        // does not stay on a logged-in page.
        if (BaseActivity.activity != null && !BaseActivity.activity.isFinishing()) {
            BaseActivity.activity.finish();
        }
    }

    /**
     * 打开登录页面
     *
     * @param context
     */
    public static void showWebLoginActivity(Context context) {
        checkInit();
        // The "urlKey" extra tells the started activity which page to load, here the login page.
        Intent intent = new Intent(context, getActivityClass());
        intent.putExtra("urlKey", "login");
        context.startActivity(intent);
    }

    /**
     * 打开活动登记页面
     *
     * @param context
     */
    public static void showActiveActivity(Context context) {
        checkInit();
        Intent intent = new Intent(context, getActivityClass());
        intent.putExtra("urlKey", "active");
        context.startActivity(intent);
    }

    /**
     * 打开个盒关联页面
     *
     * @param context
     * @param callback
     */
    public static void showBindActivity(Context context, EllanixLoginService.EllanixLoginInfoListener callback) {
        checkInit();
        // 保存回调，用于关联成功后的回调
        bindCallback = callback;
        // Opens the bind page; the saved callback is invoked later, when bindSuccess is called.
        Intent intent = new Intent(context, getActivityClass());
        intent.putExtra("urlKey", "bind");
        context.startActivity(intent);
    }

    /**
     * 个盒关联成功时，调用此方法回调外部
     *
     * @param context
     */
    public static void bindSuccess(Context context) {
        // The callback is copied and the field cleared before onSuccess runs, so a repeated or
        // re-entrant bindSuccess call does nothing; the listener gets a null response and bSuccess
        // is reset to false.
        if (bindCallback != null) {
            EllanixLoginService.EllanixLoginInfoListener tmp = bindCallback;
            bindCallback = null;
            bSuccess = false;
            tmp.onSuccess(context, null);
        }
    }


    /**
     * 打开玩家的主页面
     *
     * @param context
     */
    public static void showMainActivity(Context context) {
        checkInit();
        // In BIND mode the page opens only after the bind status check calls back.
        if (mode == EllanixSDKMode.BIND) {
            EllanixLoginService.checkBindStatus(context, new EllanixLoginService.EllanixLoginInfoListener() {
                @Override
                public void onSuccess(Context context, EllanixResponse response) {
                    // With a null response the stored token and account stay as they were, but the
                    // main page still opens.
                    if (response != null) {
                        String token = response.getData().optString("token");
                        String account = response.getData().optString("phone");
                        EllanixLocalSaveUtil.setSpfi("accessToken", token);
                        EllanixLocalSaveUtil.setSpfi("account", account);
                    }

                    showMain(context);
                }
            });
        } else {
            // 普通登录方式
            showMain(context);
        }
    }

    private static void showMain(Context context) {
        // EllanixLoginService.sdkMain checks the user's state, and the main page is started only
        // from its success callback.
        EllanixLoginService.sdkMain(context, new EllanixLoginService.EllanixCheckUserState() {
            @Override
            public void onSuccess(Context context) {
                Intent intent = new Intent(context, getActivityClass());
                intent.putExtra("urlKey", "main");
                context.startActivity(intent);
            }
        });
    }

    /**
     * 直接打开玩家的主页面，不检测用户的登陆信息
     *
     * @param context
     * @deprecated
     */
    @Deprecated
    public static void showMainActivityNoCheck(Context context) {
        checkInit();
        // Opens the main page with no user-state check and no bind check, whatever the mode.
        Intent intent = new Intent(context, getActivityClass());
        intent.putExtra("urlKey", "main");
        context.startActivity(intent);
    }


    /**
     * 更新玩家的游戏信息
     *
     * @param userId   玩家在游戏中的ID，必填
     * @param userName 玩家在游戏中的昵称，必填
     * @param level    玩家在游戏中的等级，必填
     * @param server   玩家所在游戏区服的服务器ID，必填
     */
    public static void updateUserGameInfo(String userId, String userName, String level, String server) {
        checkInit();
        // Nulls become empty strings so the service never gets null; for example ("42", null, "7",
        // null) is sent as "42", "", "7", "".
        userId = userId == null ? "" : userId;
        userName = userName == null ? "" : userName;
        level = level == null ? "" : level;
        server = server == null ? "" : server;

        EllanixUserGameService.updateUserGameInfo(userId, userName, level, server);
    }

    /**
     * 获取游戏当前区服列表
     */
    public static void getServerList() {
        // Runs without checkInit and hands the request to EllanixLoginService.
        EllanixLoginService.getGameServerList();
    }


    /**
     * 获取玩家实名认证状态信息
     */
    public static void getRealStatus() {
        EllanixLoginService.getUserRealStatus();
    }


    /**
     * 跳转抽试玩
     * @param nickname 用户呢称，必填
     * @param avatar 用户头像, 必填
     * @param level 用户等级，必填
     * @param account 用户账号，第三方平台用户id,必填
     * @deprecated
     */
    @Deprecated
    public static void showDrawActivity(Context context, String nickname, String avatar, int level, String account) {
        checkInit();
        // The level is turned into text with "" + level, so 7 becomes "7".
        Map params = new HashMap<>();
        params.put("name", nickname);
        params.put("icon", avatar);
        params.put("count", "" + level);
        params.put("id", account);

        String paramStr = EllanixWebImplement.getUrlParam(params);
        // The first character of the joined parameter string is dropped and "?" is put in its
        // place before the string is sent as the "urlParams" extra.
        if (paramStr != null) {
            paramStr = "?" + paramStr.substring(1);
        }

        Intent intent = new Intent(context, getActivityClass());
        intent.putExtra("urlKey", "draw");
        intent.putExtra("urlParams", paramStr);
        context.startActivity(intent);
    }

    /**
     * 用于显示SDK页面
     * @param context
     * @param jsonObject json以下格式
     *  page:"exchange","recharge"...str型,
     *  browser:"1"用浏览器打开，其他用webview打开
     *  ...这些是page已有的参数
     * @throws JSONException
     */
    public static void showSdkActivity(Context context, String jsonObject) throws JSONException {
        checkInit();
        // A malformed string or a missing "page" key throws JSONException to the caller before any
        // bind check or page launch.
        JSONObject json = new JSONObject(jsonObject);
        String page = json.getString("page");
        if (mode == EllanixSDKMode.BIND) {
            EllanixLoginService.checkBindStatus(context, new EllanixLoginService.EllanixLoginInfoListener() {
                @Override
                public void onSuccess(Context context, EllanixResponse response) {
                    if (response != null) {
                        String token = response.getData().optString("token");
                        String account = response.getData().optString("phone");
                        EllanixLocalSaveUtil.setSpfi("accessToken", token);
                        EllanixLocalSaveUtil.setSpfi("account", account);
                    }
                    showSdk(context, json, page);
                }
            });
        } else {
            showSdk(context, json, page);
        }
    }

    private static void showSdk(Context context, JSONObject json, String page) {
        // Only the exact string "1" opens an external browser; a missing key gives an empty string
        // from optString, which selects the in-app page.
        int browser = json.optString("browser").equals("1") ? 1 : 0;
        if (browser == 1) {
            // 用浏览器打开
            String token = EllanixLocalSaveUtil.getSpfi("accessToken");
            try {
                json.put("token", token);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String url = getUrl(json, page);
            WLOG.d("sdk toBrowser page:" + page);
            BaseActivity.openBrowser(context, url);
        } else {
            // The in-app page adds no token and gets the built URL through the "urlPage" extra.
            Intent intent = new Intent(context, getActivityClass());
            intent.putExtra("urlKey", "show");
            intent.putExtra("urlPage", getUrl(json, page));
            context.startActivity(intent);
        }
    }

    /**
     * Builds WEB_URL + "/" + page + query, where the query starts with "?" in place of the first
     * character from getUrlParam; page "exchange" with query "?a=1" gives WEB_URL +
     * "/exchange?a=1".
     */
    public static String getUrl(JSONObject json, String page) {
        String paramStr = EllanixWebImplement.getUrlParam(json);
        if (paramStr != null) {
            paramStr = "?" + paramStr.substring(1);
        }
        String url = EllanixWebImplement.WEB_URL + "/" + page + paramStr;
        return url;
    }


    /**
     * 显示公会消息
     *
     * @param context
     * @param url     不以http开头时在前面拼接WEB_URL
     * @deprecated
     */
    @Deprecated
    public static void showMessageDetailActivity(Context context, String url) {
        checkInit();
        // Relative paths are joined to WEB_URL with no slash added, so "/msg/1" becomes WEB_URL +
        // "/msg/1"; "https" links also start with "http" and stay as they are.
        if (!url.startsWith("http")) {
            url = EllanixWebImplement.WEB_URL + url;
        }

        // Closes any SDK activity that is open before the detail page starts.
        if (BaseActivity.activity != null && !BaseActivity.activity.isFinishing()) {
            BaseActivity.activity.finish();
        }

        Intent intent = new Intent(context, getActivityClass());
        intent.putExtra("urlKey", "detail");
        intent.putExtra("detailUrl", url);
        context.startActivity(intent);
    }

    private static void checkInit() {
        // Thrown by every public method that calls it, as long as initSDK has not stored both
        // values.
        if (appId == null || appKey == null) {
            throw new RuntimeException("Ellanix SDK not init");
        }
    }

    private static Class getActivityClass() {
        Class activityClass = null;
        // Any type other than PORTRAIT, which today means LANDSCAPE, opens LandscapeActivity.
        if (type == EllanixSDKActivityType.PORTRAIT) {
            activityClass = PortraitActivity.class;
        } else {
            activityClass = LandscapeActivity.class;
        }
        return activityClass;
    }


    /**
     * Public flag that bindSuccess sets back to false when it calls the saved bind callback.
     */
    public static boolean bSuccess = false;

    /**
     * 获取版本信息
     */
    public static String getVersion() {
        // For example, "EllanixSdk v3.1".
        return "EllanixSdk v" + VERSION;
    }
}
