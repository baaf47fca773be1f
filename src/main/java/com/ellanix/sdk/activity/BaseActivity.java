/*
 * Full-screen WebView page host whose layout and close animation come from a portrait or landscape
 * subclass. onCreate maps the Intent's urlKey to a URL, binds the views, configures the WebView,
 * then loads the page under a 15-second watchdog that swaps the spinner for a reload button. The
 * page reaches the app through the "appBridge" JavaScript object, which saves the account and
 * tokens, forwards results to EllanixListener and closes the page. The static WebView and activity
 * references are shared SDK-wide, and only the instance still stored in activity clears them on
 * destroy.
 */
package com.ellanix.sdk.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ellanix.sdk.EllanixSDKContent;
import com.ellanix.sdk.R;
import com.ellanix.sdk.WLOG;
import com.ellanix.sdk.api.EllanixSDK;
import com.ellanix.sdk.common.EllanixWebImplement;
import com.ellanix.sdk.components.EllanixAlertDialog;
import com.ellanix.sdk.entity.EllanixAlertMessage;
import com.ellanix.sdk.entity.EllanixResponse;
import com.ellanix.sdk.helper.EllanixHarmonyHelper;
import com.ellanix.sdk.helper.EllanixMessageDialogQueue;
import com.ellanix.sdk.helper.EllanixWebViewHelper;
import com.ellanix.sdk.service.EllanixInfo;
import com.ellanix.sdk.service.EllanixListener;
import com.ellanix.sdk.service.EllanixLoginService;
import com.ellanix.sdk.utils.EllanixLocalSaveUtil;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply getContentView, which must contain every view ID that initView looks up, and
 * finishTransition.
 */
public abstract class BaseActivity extends Activity {
    private static final int SHOW_RELOAD = 1;
    private static final String HARMONY_OS = "harmony";

    /**
     * Static so other SDK code can reach the live page; each onCreate overwrites it, and onDestroy
     * clears it only for the instance still stored in activity.
     */
    public static WebView gf_wvMain;
    public Button gf_reload_btn;
    public RelativeLayout gf_loading;
    public RelativeLayout gf_reloading;
    public static BaseActivity activity;
    /**
     * Last URL passed to loadUrl, which the reload button loads again.
     */
    private String reloadUrl;
    /**
     * Both null means no watchdog is pending; the timer task resets them to null once it has run.
     */
    private Timer reloadTimer;
    private TimerTask reloadTask;
    /**
     * Built on the thread that constructs the activity, so SHOW_RELOAD posted from the Timer
     * thread is handled on that thread's looper.
     */
    private final ListenersHandler handler = new ListenersHandler(this);
    //顶部返回栏
    private RelativeLayout gf_main_top_rl;
    //返回
    private RelativeLayout gf_rlBk;
    //用户信息
    private TextView gf_main_account;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initView, whose findViewById calls need the inflated layout.
        setContentView(getContentView());
        activity = this;
        // Marks the SDK page as showing; onDestroy resets it only for the current instance.
        EllanixSDK.ellanixSDKShow = true;
        Window window = getWindow();
        // Bottom gravity, zero decor padding and MATCH_PARENT size make the window fill the
        // screen.
        window.setGravity(Gravity.BOTTOM);
        View decorView = window.getDecorView();
        decorView.setPadding(0, 0, 0, 0);

        WindowManager.LayoutParams attributes = window.getAttributes();
        // 设置的是可见区域的大小
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(attributes);

        Intent myIntent = getIntent();
        String url = "";
        // A null urlKey makes the String switch below throw NullPointerException, so callers must
        // always set this extra.
        String urlKey = myIntent.getStringExtra(EllanixSDKContent.URL_KEY);
        WLOG.d("urlKey:" + urlKey);
        // Unknown keys leave url empty. For example, "draw" with urlParams "?id=1" yields WEB_URL
        // + "/draw?id=1".
        switch (urlKey) {
            case "detail":
                url = myIntent.getStringExtra("detailUrl");
                break;
            //打开激活页
            case "active":
                url = EllanixWebImplement.WEB_URL + "/active";
                break;
            case "show":
                url = myIntent.getStringExtra(EllanixSDKContent.URL_PAGE);
                break;
            case "main":
                url = EllanixWebImplement.WEB_URL + "/index";
                break;
            case "bind":
                url = EllanixWebImplement.WEB_URL + "/bind";
                break;
            case "login":
                url = EllanixWebImplement.WEB_URL + "/login";
                break;
            case "draw":
                // Params are appended as given; a missing extra appends the text "null".
                url = EllanixWebImplement.WEB_URL + "/draw" + myIntent.getStringExtra(EllanixSDKContent.URL_PARAMS);
                break;
            default:
                break;
        }
        WLOG.d("url:" + url);
        // Views must be bound before the WebView is configured and before initData fills the
        // account label; loading comes last, so settings and the bridge are in place first.
        initView();
        initWebView(this, url, EllanixWebImplement.WEB_URL);
        initData();
        loadUrl(url);
        // Remote WebView inspection is turned on only when the app is built debuggable.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // Retries the last requested URL, which also restarts the watchdog if none is pending.
        gf_reload_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadUrl(reloadUrl);
            }
        });

        // The bars are hidden here and again in onResume, since they can reappear when the page
        // returns to the foreground.
        hideVirtualButton();
    }

    /*
     * 检查是否为鸿蒙系统，如果不是鸿蒙，返回false
     * harmony
     */
    public static boolean isHarmonyOS() {
        boolean isHarmonyOS = false;

        // Reflects on a vendor class; any failure, such as the class being absent, leaves the
        // result false.
        try {
            Class buildExClass = Class.forName("com.huawei.system.BuildEx");
            // getOsBrand is invoked with the Class object as the receiver, and the result counts
            // only if it equals "harmony".
            Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
            isHarmonyOS = HARMONY_OS.equals(osBrand);
        } catch (Exception ignored) {
        }

        return isHarmonyOS;
    }


    protected void hideVirtualButton() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // for new api versions.
            int visibility;
            // Flag values are read by name through EllanixHarmonyHelper rather than through the
            // View constants.
            int layoutHideNavigation = (Integer) EllanixHarmonyHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION");
            int fullscreen = (Integer) EllanixHarmonyHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN");
            visibility = layoutHideNavigation | fullscreen;
            int hideNavigation = (Integer) EllanixHarmonyHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_HIDE_NAVIGATION");
            // fullscreen is reused: its earlier value, the layout-fullscreen flag, is already in
            // visibility, and it now holds the plain fullscreen flag.
            fullscreen = (Integer) EllanixHarmonyHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_FULLSCREEN");
            int immersiveSticky = (Integer) EllanixHarmonyHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_IMMERSIVE_STICKY");
            visibility |= hideNavigation | fullscreen | immersiveSticky;

            // looked up but not applied to the visibility flags
            int layoutStable = (Integer) EllanixHarmonyHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_LAYOUT_STABLE");

            Object[] initArgs = new Object[]{visibility};
            // On that system the layout-fullscreen and fullscreen flags are left out, so the
            // status bar stays visible.
            if (isHarmonyOS()) {
                // 鸿蒙系统只隐藏导航栏
                initArgs = new Object[]{layoutHideNavigation | hideNavigation | immersiveSticky};
            }
            // The flags reach setSystemUiVisibility on the decor view through a reflective call.
            EllanixHarmonyHelper.invokeInstanceMethod(getWindow().getDecorView(), "setSystemUiVisibility", new Class[]{int.class}, initArgs);
        }
    }

    /**
     * Every load shows the spinner and hides the reload panel before the request starts.
     */
    private void loadUrl(String url) {
        reloadUrl = url;
        gf_reloading.setVisibility(View.GONE);
        gf_loading.setVisibility(View.VISIBLE);
        gf_wvMain.loadUrl(url);
        initTimer();
    }

    private void initTimer() {
        //设置没网络最多等待15秒后显示按钮
        if (reloadTimer == null && reloadTask == null) {
            reloadTimer = new Timer();
            reloadTask = new TimerTask() {
                @Override
                public void run() {
                    WLOG.d("reload Timer task");
                    // Runs on the Timer thread; the reload panel is requested only if the spinner
                    // is still visible.
                    if (gf_loading.getVisibility() == View.VISIBLE) {
                        handler.sendEmptyMessage(SHOW_RELOAD);
                    }
                    // Clearing both fields lets the next loadUrl schedule a fresh countdown.
                    reloadTimer.cancel();
                    reloadTask.cancel();
                    reloadTimer = null;
                    reloadTask = null;
                }
            };
            reloadTimer.schedule(reloadTask, 15000);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The subclass transition must follow super.finish so the closing animation applies to
        // this finish.
        finishTransition();
    }

    /**
     * 关闭界面
     */
    public abstract void finishTransition();


    /**
     * 获取布局文件
     */
    public abstract int getContentView();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A page that another SDK page replaced (showMessageDetailActivity) is destroyed after the
        // new one is shown, so it leaves the statics, now the new page's, alone.
        if (activity == this) {
            EllanixSDK.ellanixSDKShow = false;
            activity = null;
            WLOG.d("gf_wvMain onDestroy:" + gf_wvMain);
            if (gf_wvMain != null) {
                gf_wvMain.removeAllViews();
                gf_wvMain.destroy();
                gf_wvMain = null;
            }
        }
        // Dialogs are closed on every destroy, including for a page that has already been
        // replaced.
        EllanixMessageDialogQueue.getInstance().closeDialog();
        // The flag is set by the page's bindSuccess bridge call just before it finishes this
        // activity.
        if (EllanixSDK.bSuccess) {
            EllanixSDK.bindSuccess(this);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        //显示消息框
        EllanixMessageDialogQueue.getInstance().getAndShow(this);
        hideVirtualButton();
    }


    private void initView() {
        WLOG.d("set gf_wvMain");
        gf_wvMain = findViewById(R.id.gf_wvMain);
        gf_loading = findViewById(R.id.gf_loading);
        gf_reload_btn = findViewById(R.id.gf_reload_btn);
        gf_reloading = findViewById(R.id.gf_reloading);
        gf_rlBk = findViewById(R.id.gf_rlBk);
        gf_main_top_rl = findViewById(R.id.gf_main_top_rl);
        gf_main_account = findViewById(R.id.gf_main_account);

        // The spinner starts visible and is cleared by the watchdog or by the chrome client given
        // these views in initWebView.
        gf_reloading.setVisibility(View.GONE);
        gf_loading.setVisibility(View.VISIBLE);
    }

    private void initData() {
        String account = EllanixLocalSaveUtil.getSpfi(EllanixSDKContent.ACCOUNT);
        // Masks the stored account: "13812345678" becomes "138......5678". An account shorter than
        // 8 characters makes substring throw.
        if (account != null) {
            account = account.substring(0, 3) + "......" + account.substring(8);
            gf_main_account.setText(account);
        } else {
            gf_main_account.setText("");
        }
        // Tapping the top bar or the back area closes the page, which runs the subclass
        // transition.
        gf_main_top_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        gf_rlBk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView(Context context, String url, String baseUrl) {
        EllanixWebViewHelper.setWebViewSetting(gf_wvMain, context, url, baseUrl);
        // Registers the bridge below as window.appBridge for the page's scripts.
        gf_wvMain.addJavascriptInterface(new EllanixWebViewInterface(context), "appBridge");
        // The chrome client receives the loading and reload views so it can switch between them
        // during page loads.
        gf_wvMain.setWebChromeClient(new EllanixWebViewHelper.EllanixWebChrome(this, gf_reloading, gf_loading));
    }

    /**
     * Opens the URL in an external app through a chooser; returns false and queues an error alert
     * when no activity can handle it.
     */
    public static boolean openBrowser(Context mContext, String url) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);

        // 包管理器
        PackageManager packageManager = mContext.getPackageManager();
        // 寻找跟intent相关的Activity列表
        ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (info != null) {
            Intent chooser = Intent.createChooser(intent, "请选择浏览器");
            mContext.startActivity(chooser);
            return true;
        } else {
            EllanixAlertMessage message = new EllanixAlertMessage(
                    EllanixAlertDialog.EllanixAlertDialogType.ERROR, "链接错误或无浏览器", null, 3000);
            EllanixMessageDialogQueue.getInstance().setAndShow(mContext, message);
            return false;
        }
    }

    /**
     * Its only message flips the screen from the spinner to the reload panel.
     */
    private final class ListenersHandler extends Handler {
        private final WeakReference<BaseActivity> mLayout;

        public ListenersHandler(BaseActivity layout) {
            mLayout = new WeakReference<>(layout);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SHOW_RELOAD) {
                gf_loading.setVisibility(View.GONE);
                gf_reloading.setVisibility(View.VISIBLE);
            }
        }
    }

    private class EllanixWebViewInterface {
        private final Context context;

        public EllanixWebViewInterface(Context context) {
            this.context = context;
        }

        // 提供给网页可调用的Java方法，该方法为返回值String，参数均为String；
        @JavascriptInterface
        public String appTest(String a, String b) {
            WLOG.d("appTest,a:" + a + ",b:" + b);
            Toast.makeText(context, "appTest,a:" + a + ",b:" + b, Toast.LENGTH_LONG).show();
            return "js AppTest return";
        }

        @JavascriptInterface
        public String show(String msg) {
            WLOG.d("webShow:" + msg);
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            // Echoes the message back to the page after showing it.
            return msg;
        }


        @JavascriptInterface
        public String setAccount(String account) {
            // Overwrites the saved account; initData reads it on the next onCreate to fill the
            // masked label.
            EllanixLocalSaveUtil.setSpfi(EllanixSDKContent.ACCOUNT, account);
            return "success";
        }


        @JavascriptInterface
        public String getAccount() {
            // Returns the stored value, which may be null if none has been saved.
            return EllanixLocalSaveUtil.getSpfi(EllanixSDKContent.ACCOUNT);
        }


        @JavascriptInterface
        public String setAccessToken(String accessToken) {
            EllanixLocalSaveUtil.setSpfi(EllanixSDKContent.ACCESS_TOKEN, accessToken);
            return "success";
        }


        @JavascriptInterface
        public String getAccessToken() {
            return EllanixLocalSaveUtil.getSpfi(EllanixSDKContent.ACCESS_TOKEN);
        }

        @JavascriptInterface
        public String getGameBindInfo() {
            WLOG.d(EllanixInfo.getGamesBindInfo().toString());
            // Reads the bind info twice, once for the log and once for the return value.
            return EllanixInfo.getGamesBindInfo().toString();
        }

        @JavascriptInterface
        public String bindSuccess() {
            // finish leads to onDestroy, which sees this flag and calls EllanixSDK.bindSuccess.
            EllanixSDK.bSuccess = true;
            finish();
            return "success";
        }

        /**
         * 返回 appid,appkey,deviceid
         */
        @JavascriptInterface
        public String getAppInfo() {
            JSONObject jsonObject = new JSONObject();
            // Stays null if building the JSON fails, so the page then receives null.
            String str = null;
            try {
                jsonObject.put("appId", EllanixSDK.appId);
                jsonObject.put("appKey", EllanixSDK.appKey);
                jsonObject.put("deviceId", EllanixLocalSaveUtil.getDeviceId());
                str = jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return str;
        }

        @JavascriptInterface
        public String loginSuccess(String account) {
            // The account is saved before the login info request, and the page closes at once
            // without waiting for the asynchronous result.
            EllanixLocalSaveUtil.setSpfi(EllanixSDKContent.ACCOUNT, account);

            EllanixLoginService.getGameLoginInfo(context, new EllanixLoginService.EllanixLoginInfoListener() {
                @Override
                public void onSuccess(Context context, EllanixResponse response) {
                    try {
                        // Forwards only the "info" object of the response data; a missing key is
                        // reported as LOGIN_ERROR with the exception message.
                        EllanixListener.callback("LOGIN_SUCCESS", response.getData().getJSONObject("info").toString());
                    } catch (JSONException e) {
                        EllanixListener.callbackError("LOGIN_ERROR", e.getMessage());
                        e.printStackTrace();
                    }
                }
            });
            finish();
            return "success";
        }

        @JavascriptInterface
        public String backToGame() {
            finish();
            return "success";
        }

        @JavascriptInterface
        public String sendClientCallback(String methodId, String response) {
            // Relays any method ID and payload from the page straight to the app's listener.
            EllanixListener.callback(methodId, response);
            return "success sendClientCallback";
        }

        @JavascriptInterface
        public String toBrowser(String url) {
            // Maps openBrowser's boolean to the strings "success" or "failed" for the page.
            if (openBrowser(context, url)) {
                return "success";
            } else {
                return "failed";
            }
        }

        /**
         * 退出登录
         */
        @JavascriptInterface
        public String cleanLoginState() {
            EllanixSDK.cleanLoginState();
            // Notifies the app with a null payload after the SDK's login state is cleared.
            EllanixListener.callback("LOGOUT", null);
            return "success";
        }

        /**
         * 刷新实名状态并关闭界面
         */
        @JavascriptInterface
        public String realSuccess() {
            // Asks the SDK to refresh the real-name status, then closes the page.
            EllanixSDK.getRealStatus();
            finish();
            return "success";
        }
    }
}
