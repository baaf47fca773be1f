/*
 * End-to-end tests of the host app's main activity. They cover the start-up permission request and
 * its retry, and what a game page load does with no token, a known token, an incomplete account,
 * an unknown token or a stopped server. They also cover the page's getEnvirParam, Pay, tiqu and
 * Logout calls and the back key. Answers to the page are read back from the last
 * javascript:callFromSDK URL loaded into the game WebView.
 */
package com.example.tmld_bjjf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.webkit.WebView;

import com.ellanix.sdk.activity.LandscapeActivity;
import com.ellanix.sdk.api.EllanixSDK;
import com.ellanix.sdk.utils.EllanixLocalSaveUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTestBase {
    /**
     * Prefix of the game page URL, with a version value following v=.
     */
    private static final String GAME_PAGE = "https://cdn.example/tmldjfweb/app/index_jifeng.html?v=";

    private JSONObject lastCallFromSDK() throws Exception {
        String url = gamePageUrl();
        assertTrue(url, url.startsWith("javascript:callFromSDK('"));
        // Strips the callFromSDK(' prefix and the trailing two characters ') to leave the JSON
        // payload.
        return new JSONObject(url.substring("javascript:callFromSDK('".length(), url.length() - 2));
    }

    private void pageLoadWithToken(String token) throws Exception {
        // A null token leaves storage empty before permissions are granted and the page load is
        // simulated.
        if (token != null) {
            EllanixLocalSaveUtil.setSpfi("accessToken", token);
        }
        app.run("grant");
        app.run("loaded");
    }

    @Test
    public void startsAsTheManifestJoinsIt() {
        assertSame(RuntimeEnvironment.getApplication(), SyGameApplication.application);
        assertEquals("10001", EllanixSDK.appId);
        assertNotNull(app.floatingButton());
        // Both permissions are asked for in a single request at start-up.
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(app.main()).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void deniedOrDismissedPermissionsAreAskedAgainAfterTwoSecondsAndGrantedOnesShowTheGamePage() throws Exception {
        ShadowActivity.PermissionsRequest first = shadowOf(app.main()).getLastRequestedPermission();
        app.run("deny");
        // After a denial no game page exists, and the request repeats only after about two
        // seconds, not at 1.5 s.
        assertNull(app.gamePage());
        app.run("wait 1500");
        assertSame(first, shadowOf(app.main()).getLastRequestedPermission());
        app.run("wait 1000");
        ShadowActivity.PermissionsRequest second = shadowOf(app.main()).getLastRequestedPermission();
        assertNotSame(first, second);
        // A dismissed request is asked again in the same way.
        app.run("cancel");
        app.run("wait 2500");
        assertNotSame(second, shadowOf(app.main()).getLastRequestedPermission());

        app.run("grant");
        WebView page = app.gamePage();
        // The game WebView must expose a JavaScript interface named EllanixSDK.
        assertNotNull(shadowOf(page).getJavascriptInterface("EllanixSDK"));
        assertTrue(gamePageUrl().startsWith(GAME_PAGE));
    }

    @Test
    public void pageLoadWithoutTokenOpensTheLoginPage() throws Exception {
        pageLoadWithToken(null);
        assertTrue(app.top() instanceof LandscapeActivity);
        assertEquals(server.url() + "/login", sdkPageUrl());
    }

    @Test
    public void pageLoadWithKnownTokenTellsThePageLogined() throws Exception {
        pageLoadWithToken("token-10001");
        JSONObject call = lastCallFromSDK();
        assertEquals("Logined", call.getString("callTag"));
        assertEquals("10001", call.getString("userid"));
        assertSame(app.main(), app.top());
    }

    @Test
    public void pageLoadWithAnAccountNotCompleteOpensTheActivationPage() throws Exception {
        pageLoadWithToken("token-10002");
        assertEquals(server.url() + "/active", sdkPageUrl());
    }

    @Test
    public void pageLoadWithAnUnknownTokenOpensTheLoginPage() throws Exception {
        pageLoadWithToken("token-gone");
        assertEquals(server.url() + "/login", sdkPageUrl());
        // An unknown token opens the login page without any listener callback, unlike a failed
        // request.
        assertTrue(callbacks.isEmpty());
    }

    @Test
    public void pageLoadWithTheServerStoppedEndsInAnErrorCallback() throws Exception {
        server.stop();
        pageLoadWithToken("token-10001");
        assertEquals(1, callbacks.size());
        assertTrue(callbacks.get(0), callbacks.get(0).startsWith("ERROR ") && callbacks.get(0).contains("REQUEST_FAIL"));
        assertSame(app.main(), app.top());
    }

    @Test
    public void getEnvirParamAnswersThePage() throws Exception {
        app.run("grant");
        app.run("page getEnvirParam");
        JSONObject call = lastCallFromSDK();
        assertEquals("getEnvirParam", call.getString("callTag"));
        // memery must be 4L << 30 = 4294967296 as text.
        assertEquals(String.valueOf(4L << 30), call.getString("memery"));
        assertEquals("1", call.getString("isIos"));
        assertEquals("0", call.getString("isMic"));
        assertTrue(call.getInt("iswk") > 0);
        assertEquals("4", call.getString("offset"));
    }

    @Test
    public void payOpensTheSdkPageWithTheOrder() throws Exception {
        app.run("grant");
        app.run("page Pay {\"orderSign\":\"os-1\",\"browser\":\"0\",\"page\":\"recharge\",\"extra\":\"x\"}");
        // Only orderSign, browser and page go into the URL, in that order, and extra is left out.
        assertEquals(server.url() + "/recharge?orderSign=os-1&browser=0&page=recharge", sdkPageUrl());
    }

    @Test
    public void payWithAFieldMissingOpensNothing() throws Exception {
        app.run("grant");
        // Without the browser field, Pay opens nothing.
        app.run("page Pay {\"orderSign\":\"os-1\",\"page\":\"recharge\"}");
        assertSame(app.main(), app.top());
    }

    @Test
    public void payInTheBrowserAsksItForTheUrlWithTheToken() throws Exception {
        // With a browser installed and browser set to 1, the token is appended and the URL goes to
        // the browser instead of an SDK page.
        app.installBrowser();
        EllanixLocalSaveUtil.setSpfi("accessToken", "token-10001");
        app.run("grant");
        app.run("page Pay {\"orderSign\":\"os-1\",\"browser\":\"1\",\"page\":\"recharge\"}");
        assertTrue(printed(), printed().contains("browser asked to open " + server.url()
                + "/recharge?orderSign=os-1&browser=1&page=recharge&token=token-10001"));
        assertSame(app.main(), app.top());
    }

    @Test
    public void payInTheBrowserWithNoBrowserQueuesTheErrorAlert() throws Exception {
        app.run("grant");
        app.run("page Pay {\"orderSign\":\"os-1\",\"browser\":\"1\",\"page\":\"recharge\"}");
        // With no browser the error alert is queued rather than shown over the game page, and it
        // appears once an SDK page opens.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        EllanixSDK.showWebLoginActivity(app.main());
        app.settle();
        assertTrue(printed(), printed().contains("dialog [链接错误或无浏览器]"));
    }

    @Test
    public void tiquOpensTheSdkPageForTheGivenPage() throws Exception {
        app.run("grant");
        app.run("page tiqu {\"page\":\"draw\",\"id\":\"7\"}");
        assertEquals(server.url() + "/draw?page=draw&id=7", sdkPageUrl());
    }

    @Test
    public void logoutClearsTheTokensAndLoadsTheGamePageAgain() throws Exception {
        pageLoadWithToken("token-10001");
        EllanixLocalSaveUtil.setSpfi("account", "13800000001");
        // Logout must clear both the token and the stored account and load the game page again.
        app.run("page Logout");
        assertNull(EllanixLocalSaveUtil.getSpfi("accessToken"));
        assertNull(EllanixLocalSaveUtil.getSpfi("account"));
        assertTrue(gamePageUrl().startsWith(GAME_PAGE));
    }

    @Test
    public void backGoesBackInTheGamePageElseAsksToExit() throws Exception {
        pageLoadWithToken("token-10001");
        // With history to go back to, back navigates the WebView, and with none left it shows the
        // exit confirmation dialog.
        shadowOf(app.gamePage()).pushEntryToHistory("https://cdn.example/tmldjfweb/app/second.html");
        app.run("back");
        assertEquals(1, shadowOf(app.gamePage()).getGoBackInvocations());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        app.run("back");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertTrue(printed(), printed().contains("确定要结束游戏吗？"));
    }
}
