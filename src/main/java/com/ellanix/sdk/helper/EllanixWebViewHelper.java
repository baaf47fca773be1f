/*
 * Static helpers that prepare a WebView for SDK pages. The main setup sets the cache mode and
 * clears the cache, enables DOM storage and JavaScript, and fixes the text zoom. It also writes an
 * accessToken cookie for the given domain from the locally saved token. setPhotoWebView adds file
 * access on top of this, and EllanixWebChrome hides loading indicators once a page reports full
 * progress.
 */
package com.ellanix.sdk.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ellanix.sdk.utils.EllanixLocalSaveUtil;

public class EllanixWebViewHelper {

    @SuppressLint("SetJavaScriptEnabled")
    public static void setWebViewSetting(WebView mWebView, Context context, String bindUrl,String domain) {
        //缓存处理
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // Passing true also deletes cached files on disk, so each setup starts with no cached
        // resources; LOAD_DEFAULT then governs later loads.
        mWebView.clearCache(true);

        //启动DomStorage（可同时启动其它Dom功能）
        mWebView.getSettings().setDomStorageEnabled(true);

        //保证输入法可以正常显示
        mWebView.requestFocus();

        //设置支持JS功能
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Lets page scripts call window.open without a user gesture.
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // A value of 100 keeps page text at its designed size whatever the system font scale is.
        mWebView.getSettings().setTextZoom(100);

        CookieManager instance = CookieManager.getInstance();
        instance.setAcceptCookie(true);

        // Reads the same locally saved key that the login service checks.
        String token = EllanixLocalSaveUtil.getSpfi("accessToken");
        if (token != null) {
            instance.setCookie(domain, "accessToken=" + token);
        } else {
            // With no saved token, the cookie is still written with an empty value, so an
            // accessToken cookie already set for this domain and path is replaced.
            instance.setCookie(domain, "accessToken=");
        }
    }

    public static void setPhotoWebView(WebView mWebView) {
        WebSettings settings = mWebView.getSettings();
        settings.setAllowFileAccess(true);
    }

    /**
     * Tracks load progress and hides the indicator views given at construction; reloadingView may
     * be null, loadingView may not.
     */
    public static class EllanixWebChrome extends WebChromeClient {
        private View reloadingView;
        private View loadingView;
        private Context context;

        public EllanixWebChrome(Context context, View reloadingView, View loadingView) {
            this.reloadingView = reloadingView;
            this.loadingView = loadingView;
            this.context = context;
        }

        /**
         * @param webView    回调的webview组件
         * @param newProgress 0-100的进度
         */
        @Override
        public void onProgressChanged(WebView webView, int newProgress) {
            super.onProgressChanged(webView, newProgress);
            // Only the exact value 100 hides the views; values from 0 to 99 leave them as they
            // are.
            if (newProgress == 100) {
                if (reloadingView != null) {
                    reloadingView.setVisibility(View.GONE);
                }
                loadingView.setVisibility(View.GONE);
            }
        }
    }
}
