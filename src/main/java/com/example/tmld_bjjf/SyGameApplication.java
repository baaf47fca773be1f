/*
 * Keeps a static handle to the application and a private preferences store, both set in onCreate,
 * for string reads and writes anywhere in the process. MainActivity passes the handle to the SDK.
 */
package com.example.tmld_bjjf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class SyGameApplication extends Application {
    public static SyGameApplication application;
    public static final String sharedPF1 = "sharedPF1";
    public static SharedPreferences spf1;

    @Override
    public void onCreate() {
        super.onCreate();
        application = (SyGameApplication) getApplicationContext();
        spf1 = createSharedPreferences(sharedPF1);
    }

    public static SharedPreferences createSharedPreferences(String str) {
        return application.getSharedPreferences(str, Context.MODE_PRIVATE);
    }

    /**
     * Gives null before onCreate sets spf1, and an empty string for a missing key.
     */
    public static String getSpfi(String key){
        String value = null;
        if(spf1 != null){
            value = spf1.getString(key, "");
        }
        return value;
    }

    /**
     * commit writes synchronously on the calling thread.
     */
    public static void setSpfi(String key,String val){
        SharedPreferences.Editor edit = spf1.edit();
        edit.putString(key,val);
        edit.commit();
    }
}
