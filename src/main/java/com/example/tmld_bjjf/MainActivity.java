/*
 * Runs a landscape game client whose page lives in a WebView and whose account and payment screens
 * come from the Ellanix SDK. onCreate clears old WebView databases, lays out a full-screen
 * container (cutout-aware on Android P and later), starts the SDK and checks permissions; only
 * once they are granted is the WebView built, configured, bridged and loaded. Each finished page
 * load starts an SDK login, and SDK results reach the page as JSON through callJS and its
 * callFromSDK function. The page calls back through callFromJS to pay, log out, withdraw or ask
 * for environment data. A logout from either side reloads the page, which starts login again.
 */
package com.example.tmld_bjjf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ellanix.sdk.api.EllanixSDK;
import com.ellanix.sdk.api.EllanixSDKListener;
import com.ellanix.sdk.components.EllanixTopView;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the game page in a WebView and bridges it to EllanixSDK: SDK events reach the page through
 * callFromSDK, and page requests arrive through callFromJS.
 */
public class MainActivity extends Activity {
    /**
     * Stays null until initView runs, which happens only after permissions are granted, so callJS
     * and onBackPressed depend on that having happened.
     */
    private WebView mWebView;
    /**
     * Set as the content view in onCreate; the WebView is added to it later.
     */
    private LinearLayout layout;
    //文件服务器
    private final String url = "https://cdn.example/tmldjfweb/app/index_jifeng.html";
    private final String cdn = "https://cdn.example/tmldjfweb";
    private final String cache = "tmld3D_cache_app";
    /**
     * Never reassigned here, so only the Android version decides whether onCreate takes the cutout
     * path.
     */
    private Boolean iswkp = true;
    /**
     * Takes the status bar height from DisplayCutoutDemo on the P+ path and otherwise stays 0;
     * sent to the page as "iswk".
     */
    private int wk = 0;
    private int offset = 4;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any WebView exists, so the next WebView starts without the deleted
        // databases.
        clearCache();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        layout = new LinearLayout(getApplicationContext());
        // On P+ full-screen mode is switched on before setContentView and controlView runs after
        // it; other versions get a plain MATCH_PARENT horizontal layout and leave wk at 0.
        if (iswkp && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutoutDemo displayCutoutDemo = new DisplayCutoutDemo(MainActivity.this);
            displayCutoutDemo.openFullScreenModel();
            setContentView(layout);
            displayCutoutDemo.controlView();
            wk = displayCutoutDemo.getStatusBarHeight(getApplicationContext());
        } else {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            setContentView(layout, lp);
        }
        // The SDK and its listener are set up before the permission check, so they exist by the
        // time initView loads the page and onPageFinished calls login.
        initSdk();
        initPermissions();
    }

    //获取环境参数
    private void getEnvirParam(String value) {
        try {
            Map<String, String> map = new HashMap();
            map.put("memery", getSysteTotalMemorySize());
            map.put("isIos", "1");
            map.put("isMic", "0");
            map.put("iswk", wk+"");
            map.put("offset",offset + "");
            callJS("getEnvirParam", map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 获得系统总内存
    private String getSysteTotalMemorySize() {
        //获得ActivityManager服务的对象
        ActivityManager mActivityManager = (ActivityManager) this
                .getSystemService(Context.ACTIVITY_SERVICE);
        //获得MemoryInfo对象
        MemoryInfo memoryInfo = new MemoryInfo();
        //获得系统内存信息，保存在MemoryInfo对象上
        mActivityManager.getMemoryInfo(memoryInfo);
        long memSize = memoryInfo.totalMem;
        //字符类型转换
        String totalMemStr = String.valueOf(memSize);
        return totalMemStr;
    }

    //判断权限及加载js ui
    private void initPermissions() {
        try {
            int phoneStatePermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_PHONE_STATE);
            int storagePermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (phoneStatePermission != PackageManager.PERMISSION_GRANTED || storagePermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            } else {
                initView();
            }
        } catch (Exception e) {
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    /**
     * Only the first result is checked, none at all (a dismissed prompt) counting as a denial, and
     * the request code is ignored. Each denial schedules one new request 2000 ms later, so the
     * prompt repeats until granted.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initView();
        } else {
            // A new Timer is made per denial; its task cancels itself and the timer after its
            // single run so the timer thread ends, and the request is made from that background
            // thread.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    this.cancel();
                    timer.cancel();
                }
            }, 2000);
        }
    }

    //初始化ui
    private void initView() {
        mWebView = new WebView(getApplicationContext());
        initViewCache();
        // The page reaches this object as window.EllanixSDK.
        mWebView.addJavascriptInterface(new JavaScriptInterface(), "EllanixSDK");
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Weight 1 makes the WebView take the space left in the container.
        lp.weight = 1.0f;
        layout.addView(mWebView, lp);
        mWebView.setVisibility(View.VISIBLE);
        initHtml();
    }

    /**
     * Posts the load to the UI thread because callers include the JavaScript bridge, whose methods
     * run on a background thread.
     */
    private void initHtml() {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The millisecond timestamp makes each load a distinct URL, as in "?v=" plus the
                // current epoch time, so a cached copy of the page is not reused.
                long ran = new Date().getTime();
                mWebView.loadUrl(url + "?v=" + ran);
                // Set in the same UI-thread task as loadUrl, so onPageFinished fires for this load
                // and every later reload, each time starting a new login.
                mWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        txLogin();
                        Log.d("syTmld", "页面加载完成");
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                    }
                });
            }
        });
    }

    //sdk初始化
    private void initSdk() {
        // App id and key come from string resources.
        String APP_ID = this.getString(R.string.appId);
        String APP_KEY = this.getString(R.string.appKey);
        EllanixSDK.initSDK(APP_ID, APP_KEY, EllanixSDK.EllanixServerType.PROD, SyGameApplication.application);
        EllanixSDK.setSDKType(EllanixSDK.EllanixSDKActivityType.LANDSCAPE);//设置登录类型
        WindowManager.LayoutParams topViewWindowParams = new WindowManager.LayoutParams();
        topViewWindowParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        EllanixTopView.addTopView(MainActivity.this, null);//添加浮窗,参数为浮窗参数,null则为默认参数
        EllanixSDK.setSDKListener(new EllanixSDKListener() {
            @Override
            public void callback(String tag, String value) {
                // LOGIN_SUCCESS forwards only userId, as "userid" with sdkversion "1", to the
                // page's "Logined" handler, and a parse failure leaves the page uninformed. LOGOUT
                // reloads the page, which logs in again. ERROR, GET_SERVER_LIST and
                // GET_REAL_STATUS are only logged, and unknown tags are ignored.
                switch (tag) {
                    case "LOGIN_SUCCESS":
                        Log.d("syTmld", "Ellanix Callback:" + tag + ",data:" + value);
                        try {
                            JSONObject jsonObject = new JSONObject(value);
                            String userId = jsonObject.getString("userId");
                            Map<String, String> map = new HashMap();
                            map.put("userid", userId);
                            map.put("sdkversion", "1");
                            callJS("Logined", map);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case "LOGOUT":
                        Log.d("syTmld", "Ellanix Callback:" + tag);

                        initHtml();
                        break;
                    case "ERROR":
                        Log.d("syTmld", "Ellanix Callback ERROR:" + tag + ",data:" + value);
                        break;
                    case "GET_SERVER_LIST":
                    case "GET_REAL_STATUS":
                        Log.d("syTmld", "Ellanix Callback:" + tag + ",data:" + value);
                        break;

                }

            }
        });
    }

    //txLogin
    private void txLogin() {
        EllanixSDK.login(MainActivity.this);
    }

    /**
     * Adds callTag to the given map (a null map becomes a new one), turns it into JSON and runs
     * callFromSDK with it on the WebView thread. callJS("Logined", {userid=42, sdkversion=1})
     * loads javascript:callFromSDK('{"userid":"42","sdkversion":"1","callTag":"Logined"}'), with
     * key order following the HashMap.
     */
    private void callJS(String callTag, Map<String, String> data) {
        if (data == null) {
            data = new HashMap();
        }
        data.put("callTag", callTag);
        JSONObject jsonObject = new JSONObject(data);
        String str = jsonObject.toString();
        Log.d("syTmld", "callJS  tag=" + callTag + "  value=" + str);
        mWebView.post(() -> mWebView.loadUrl("javascript:callFromSDK('" + str + "')"));
    }

    /**
     * callFromJS runs on the WebView's bridge thread, not the UI thread. Unknown tags do nothing,
     * and "Logout" clears the SDK login state before reloading.
     */
    final class JavaScriptInterface {
        @JavascriptInterface
        public void callFromJS(String callTag, String value) {
            Log.d("syTmld", "callFromJS:" + callTag + " " + value);
            switch (callTag) {
                case "Pay":
                    pay(value);
                    break;
                case "Logout":
                    EllanixSDK.cleanLoginState();
                    initHtml();
                    break;
                case "getEnvirParam":
                    getEnvirParam(value);
                    break;
                case "tiqu":
                    draw(value);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Copies only orderSign, browser and page from the page's JSON into a new object for the SDK
     * screen; bad JSON or a missing key throws JSONException, which is logged, and no screen
     * opens.
     */
    private void pay(String data) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject payData = new JSONObject(data);
            jsonObject.put("orderSign", payData.getString("orderSign"));
            jsonObject.put("browser", payData.getString("browser"));
            jsonObject.put("page", payData.getString("page"));
            EllanixSDK.showSdkActivity(MainActivity.this, jsonObject.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the page's string to the SDK screen unchanged.
     */
    private void draw(String data) {
        try {
            Log.d("syTmld", data);
            EllanixSDK.showSdkActivity(MainActivity.this, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //webView配置
    public void initViewCache() {
        WebSettings mWebSettings = mWebView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebSettings.setBuiltInZoomControls(false);
        mWebSettings.setDisplayZoomControls(false);
        mWebSettings.setSupportZoom(false);
        mWebSettings.setAllowFileAccess(false);
        mWebSettings.setAllowFileAccessFromFileURLs(false);//不允许file域下的javascript访问其他file域内容，仅用在Android版本大于4.1
        mWebSettings.setAllowUniversalAccessFromFileURLs(false);//不允许file域下的javascript访问其他域，包括file域
        mWebSettings.setAllowContentAccess(true);
        if (InternetUtil.isNetworkConnected(getApplicationContext())) {
            mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        mWebSettings.setDomStorageEnabled(true);//设置适应Html5 //重点是这个设置
        mWebSettings.setDatabaseEnabled(true);
        mWebSettings.setDatabasePath(cdn + "/" + cache);
        mWebSettings.setAppCachePath(cdn + "/" + cache);
        mWebSettings.setAppCacheEnabled(true);
    }

    //缓存清除
    private void clearCache() {
        // A failed database delete is only logged, and the file checks below still run.
        try {
            deleteDatabase("webview.db");
            deleteDatabase("webviewCache.db");
        } catch (Exception e) {
            e.printStackTrace();
        }
        File filecache = new File(cdn + "/" + cache);
        File file = new File(cdn + "/" + "webviewCache");
        if (null != file && file.exists()) {
            deleteFile(file.getName());
        }
        if (null != filecache && filecache.exists()) {
            deleteFile(filecache.getName());
        }
    }

    /**
     * Back first walks the WebView history; at its start, or if anything throws (such as mWebView
     * still being null), it asks to quit instead.
     */
    public void onBackPressed() {
        try {
            if (mWebView.canGoBack()) {
                mWebView.goBack(); // goBack()表示返回WebView的上一页面
            } else {
                exitGame();
            }
        } catch (Exception e) {
            e.printStackTrace();
            exitGame();
        }
    }

    /**
     * Confirming ends the whole process with System.exit(0), while cancel just closes the dialog.
     */
    protected void exitGame() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle("提示");
        alertBuilder.setMessage("确定要结束游戏吗？");
        alertBuilder.setPositiveButton("确定", (dialog, which) -> System.exit(0));
        alertBuilder.setNegativeButton("取消", null);
        alertBuilder.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
