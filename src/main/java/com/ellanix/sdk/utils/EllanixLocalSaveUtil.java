/*
 * Keeps string values in one private SharedPreferences file, held in a static field that
 * initContext must fill before use. getDeviceId builds on the get and set helpers to hand out one
 * random UUID and reuse it on later calls.
 */
package com.ellanix.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class EllanixLocalSaveUtil{
    public static SharedPreferences spf1;
    public static final String SDK_ACCOUNT="sdkAccount";
    /**
     * 初始化
     * */
    public static void initContext(Context context){
        spf1= createSharedPreferences(context,SDK_ACCOUNT);
    }
    /**
     * 获取偏好配置实例
     * */
    public static SharedPreferences createSharedPreferences(Context context,String spfi_file) {
        return context.getSharedPreferences(spfi_file,Context.MODE_PRIVATE);
    }
    /**
     * 获取偏好数据
     * */
    public static String getSpfi(String key){
        // Before initContext runs, reads give null rather than failing.
        if(spf1!=null){
            return spf1.getString(key,null);
        }else {
            return null;
        }
    }
    /**
     * 存储偏好数据
     * */
    public static void setSpfi(String key,String value){
        // Unlike getSpfi, this needs initContext to have run first. commit writes to disk before
        // returning.
        SharedPreferences.Editor editor = spf1.edit();
        editor.putString(key, value);
        editor.commit();
    }
    public static String getDeviceId(){
        String deviceId=getSpfi("deviceId");
        // A missing key makes a new UUID, which later calls then read back.
        if(deviceId==null) {
            deviceId=UUID.randomUUID().toString();
            setSpfi("deviceId",deviceId);
        }
        return deviceId;
    }
}
