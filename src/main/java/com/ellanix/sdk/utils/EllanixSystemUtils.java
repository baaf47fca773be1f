/*
 * Keeps a static Context set by initContext and uses it to read the host app's version name and to
 * build the SDK's user-agent request header. initContext must run before either getter, since both
 * dereference the stored context.
 */
package com.ellanix.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.ellanix.sdk.api.EllanixSDK;

public class EllanixSystemUtils {
    private static Context context;

    /**
     * 初始化, initSDK传入Application
     */
    public static void initContext(Context ctx) {
        context = ctx;
    }

    /**
     * 宿主应用的versionName
     */
    public static String getAppVersionName() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // An unknown package name gives an empty version instead of an exception.
            return "";
        }
    }

    /**
     * Ellanix-User-Agent请求头: SDK版本, appId, deviceId, 应用版本
     */
    public static String getRequestHeaderUserAgent() {
        // Example: app id 10001, SDK version 3.1 and app version 1.0 give "EllanixSdk/3.1
        // (appId:10001;deviceId:<id>;appVersion:1.0)", as the web test expects.
        return "EllanixSdk/" + EllanixSDK.VERSION + " (appId:" + EllanixSDK.appId + ";deviceId:"
                + EllanixLocalSaveUtil.getDeviceId() + ";appVersion:" + getAppVersionName() + ")";
    }
}
