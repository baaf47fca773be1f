/*
 * Part of the start (stubs/): Robolectric's WebView shadow, which runs no page, made to keep each
 * URL that the app loads into a WebView, so the start can print it, and whether the app turned on
 * web contents debugging (robolectric.properties names it).
 */
package standin;

import android.app.Activity;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@Implements(WebView.class)
public class LoggedWebView extends ShadowWebView {
    /** "owner: url" for each load, the owner being the SDK activity or the game page. */
    public static final List<String> loads = Collections.synchronizedList(new ArrayList<>());

    /** What the app last passed to WebView.setWebContentsDebuggingEnabled, or null. */
    public static Boolean debugging;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        debugging = enabled;
    }

    @RealObject
    private WebView webView;

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        String owner = webView.getContext() instanceof Activity
                ? webView.getContext().getClass().getSimpleName() : "game page";
        loads.add(owner + ": " + url);
    }
}
