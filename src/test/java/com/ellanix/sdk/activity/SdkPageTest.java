package com.ellanix.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ellanix.sdk.R;
import com.ellanix.sdk.api.EllanixSDK;
import com.ellanix.sdk.entity.EllanixResponse;
import com.ellanix.sdk.service.EllanixLoginService;
import com.ellanix.sdk.utils.EllanixLocalSaveUtil;
import com.example.tmld_bjjf.AppTestBase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import standin.LoggedWebView;

public class SdkPageTest extends AppTestBase {

    @Before
    public void showTheGamePage() throws Exception {
        // Granting the permission request brings up the game page, over which the SDK pages open.
        app.run("grant");
    }

    /**
     * Opens the login page from the main activity and returns it once the looper has settled,
     * since the new activity only exists after queued work runs.
     */
    private BaseActivity openLoginPage() {
        EllanixSDK.showWebLoginActivity(app.main());
        app.settle();
        return (BaseActivity) app.top();
    }

    @Test
    public void eachUrlKeyLoadsItsPage() throws Exception {
        String web = server.url();
        // LinkedHashMap keeps insertion order, so the draw page opens last and its load is the
        // last entry in LoggedWebView.loads.
        Map<Runnable, String> pages = new LinkedHashMap<>();
        pages.put(() -> EllanixSDK.showWebLoginActivity(app.main()), web + "/login");
        pages.put(() -> EllanixSDK.showActiveActivity(app.main()), web + "/active");
        pages.put(() -> EllanixSDK.showMainActivityNoCheck(app.main()), web + "/index");
        pages.put(() -> EllanixSDK.showBindActivity(app.main(), null), web + "/bind");
        pages.put(() -> EllanixSDK.showMessageDetailActivity(app.main(), "https://news.example/1"), "https://news.example/1");
        // null skips the plain URL check, because the draw URL is checked parameter by parameter
        // after the loop.
        pages.put(() -> EllanixSDK.showDrawActivity(app.main(), "ann", "https://img.example/a.png", 12, "u7"), null);
        for (Map.Entry<Runnable, String> page : pages.entrySet()) {
            page.getKey().run();
            app.settle();
            if (page.getValue() != null) {
                assertEquals(page.getValue(), sdkPageUrl());
            }
            // Backing out after each page leaves only the main activity under the next one.
            app.run("back");
        }
        // LoggedWebView records the web-contents debugging setting, and it must never end up TRUE.
        assertNotEquals("web contents debugging in a release build", Boolean.TRUE, LoggedWebView.debugging);
        // Each logged load is prefixed with the hosting activity's class name, here
        // LandscapeActivity for the default type.
        String draw = LoggedWebView.loads.get(LoggedWebView.loads.size() - 1);
        assertTrue(draw, draw.startsWith("LandscapeActivity: " + web + "/draw?"));
        // The icon URL must appear percent-encoded, for example ':' as %3A and '/' as %2F, and the
        // parameters are checked only for presence, not for order.
        for (String param : new String[]{"name=ann", "icon=https%3A%2F%2Fimg.example%2Fa.png", "count=12", "id=u7"}) {
            assertTrue(draw, draw.contains(param));
        }
        EllanixSDK.showSdkActivity(app.main(), "{\"page\":\"exchange\"}");
        app.settle();
        // A JSON page description maps to the web URL plus "/" plus the page, with each JSON field
        // added as a query parameter.
        assertEquals(web + "/exchange?page=exchange", sdkPageUrl());
    }

    @Test
    public void theStoredAccountShowsMasked() {
        EllanixLocalSaveUtil.setSpfi("account", "13800000001");
        TextView account = openLoginPage().findViewById(R.id.gf_main_account);
        // Example: 13800000001 shows its first three and last three digits with six dots between
        // them.
        assertEquals("138......001", account.getText().toString());
    }

    @Test
    public void theTopBarTheBackButtonAndTheBackKeyCloseThePage() throws Exception {
        // 0 stands for pressing the system back key instead of clicking a view.
        for (int view : new int[]{R.id.gf_main_top_rl, R.id.gf_rlBk, 0}) {
            BaseActivity page = openLoginPage();
            if (view == 0) {
                app.run("back");
            } else {
                page.findViewById(view).performClick();
                app.settle();
            }
            assertTrue(page.isDestroyed());
            assertSame(app.main(), app.top());
        }
    }

    @Test
    public void theReloadButtonShowsAfterFifteenSecondsAndReloads() throws Exception {
        BaseActivity page = openLoginPage();
        // After 14 s the spinner still shows, and by 15.5 s the reload panel has replaced it, so
        // the switch falls between the two.
        app.run("wait 14000");
        assertEquals(View.VISIBLE, page.gf_loading.getVisibility());
        assertEquals(View.GONE, page.gf_reloading.getVisibility());
        app.run("wait 1500");
        assertEquals(View.GONE, page.gf_loading.getVisibility());
        assertEquals(View.VISIBLE, page.gf_reloading.getVisibility());

        // A reload must issue exactly one new load of the same login URL and bring the spinner
        // back.
        int loads = LoggedWebView.loads.size();
        page.gf_reload_btn.performClick();
        assertEquals(View.VISIBLE, page.gf_loading.getVisibility());
        assertEquals(View.GONE, page.gf_reloading.getVisibility());
        assertEquals(loads + 1, LoggedWebView.loads.size());
        assertEquals(server.url() + "/login", sdkPageUrl());
    }

    @Test
    public void setAccessTokenThenGetAccessToken() throws Exception {
        openLoginPage();
        // The bridge answers "success" and stores the token under accessToken, where
        // getAccessToken reads it back.
        assertEquals("success", app.run("sdk setAccessToken token-10001"));
        assertEquals("token-10001", app.run("sdk getAccessToken"));
        assertEquals("token-10001", EllanixLocalSaveUtil.getSpfi("accessToken"));
    }

    @Test
    public void loginSuccessGivesLoginSuccessAndClosesThePage() throws Exception {
        openLoginPage();
        // A known token is stored first so that the LOGIN_SUCCESS callback can carry userId 10001.
        app.run("sdk setAccessToken token-10001");
        app.run("sdk loginSuccess 13800000001");
        assertEquals("13800000001", EllanixLocalSaveUtil.getSpfi("account"));
        assertTrue(callbacks.toString(), callbacks.contains("LOGIN_SUCCESS {\"userId\":\"10001\",\"phone\":\"13800000001\"}"));
        assertSame(app.main(), app.top());
    }

    @Test
    public void cleanLoginStateClearsTheTokensAndGivesLogout() throws Exception {
        EllanixLocalSaveUtil.setSpfi("accessToken", "token-10001");
        EllanixLocalSaveUtil.setSpfi("refreshToken", "refresh");
        openLoginPage();
        app.run("sdk cleanLoginState");
        assertNull(EllanixLocalSaveUtil.getSpfi("accessToken"));
        assertNull(EllanixLocalSaveUtil.getSpfi("refreshToken"));
        // LOGOUT is reported with a null message, and the page closes back to the main activity.
        assertTrue(callbacks.contains("LOGOUT null"));
        assertSame(app.main(), app.top());
    }

    @Test
    public void getAppInfoCarriesTheAppAndAStableDeviceId() throws Exception {
        openLoginPage();
        JSONObject info = new JSONObject((String) app.run("sdk getAppInfo"));
        assertEquals("10001", info.getString("appId"));
        assertEquals("tmld-demo-key", info.getString("appKey"));
        assertTrue(info.getString("deviceId").length() > 0);
        // Two calls must return the same non-empty deviceId.
        assertEquals(info.getString("deviceId"), new JSONObject((String) app.run("sdk getAppInfo")).getString("deviceId"));
    }

    @Test
    public void realSuccessGivesTheRealStatusAndClosesThePage() throws Exception {
        EllanixLocalSaveUtil.setSpfi("accessToken", "token-10001");
        openLoginPage();
        app.run("sdk realSuccess");
        assertTrue(callbacks.toString(), callbacks.contains("GET_REAL_STATUS {\"realStatus\":1,\"age\":28,\"userId\":\"10001\"}"));
        assertSame(app.main(), app.top());
    }

    @Test
    public void bindSuccessRunsTheBindCallbackOnceAfterThePageCloses() throws Exception {
        // AtomicInteger lets the anonymous listener count its calls.
        AtomicInteger binds = new AtomicInteger();
        EllanixSDK.showBindActivity(app.main(), new EllanixLoginService.EllanixLoginInfoListener() {
            @Override
            public void onSuccess(Context context, EllanixResponse response) {
                // The bind callback must run only after the bind page has been destroyed.
                assertTrue(((BaseActivity) context).isDestroyed());
                binds.incrementAndGet();
            }
        });
        app.settle();
        app.run("sdk bindSuccess");
        assertEquals(1, binds.get());
        // Opening and closing another page must not fire the bind callback again, and the bSuccess
        // flag must not be left TRUE.
        openLoginPage();
        app.run("back");
        assertEquals(1, binds.get());
        assertNotEquals(Boolean.TRUE, EllanixSDK.bSuccess);
    }
}
