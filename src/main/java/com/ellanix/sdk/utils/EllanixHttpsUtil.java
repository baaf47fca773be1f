/*
 * Lets a WebView carry on past an SSL error only when checkHttpsClient reports false.
 */
package com.ellanix.sdk.utils;

import android.webkit.SslErrorHandler;

public class EllanixHttpsUtil {
    public EllanixHttpsUtil() {
    }

    public static void setHttpsWebCheck(SslErrorHandler handler) {
        if (!checkHttpsClient()) {
            handler.proceed();
        }
    }

    public static boolean checkHttpsClient() {
        // With true here, setHttpsWebCheck never calls proceed on the handler.
        return true;
    }
}
