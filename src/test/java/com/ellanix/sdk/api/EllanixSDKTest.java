package com.ellanix.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellanix.sdk.activity.PortraitActivity;
import com.ellanix.sdk.common.EllanixHttpResult;
import com.ellanix.sdk.common.EllanixWebImplement;
import com.ellanix.sdk.entity.EllanixResponse;
import com.ellanix.sdk.utils.EllanixLocalSaveUtil;
import com.example.tmld_bjjf.AppTestBase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import standin.SdkServerStandIn;

public class EllanixSDKTest extends AppTestBase {

    @Before
    public void showTheGamePage() throws Exception {
        app.run("grant");
    }

    private void bindMode(String visitorToken) {
        EllanixSDK.setSDKMode(EllanixSDK.EllanixSDKMode.BIND);
        EllanixSDK.setSDKInfoCallback(new EllanixSDKInfoCallback() {
            @Override
            public String getInfo(String key, String params) {
                // Only BIND_INFO gets a value, and every other key yields null.
                return "BIND_INFO".equals(key) ? "{\"gameUserId\":\"g-1\"}" : null;
            }
        });
        EllanixLocalSaveUtil.setSpfi("accessToken", visitorToken);
    }

    @Test
    public void bindModeStoresTheBoundAccountAndOpensThePage() throws Exception {
        bindMode("token-10001");
        // In BIND mode, showMainActivity first posts the bind info. The server knows token-10001,
        // so the account is stored and the index page opens.
        EllanixSDK.showMainActivity(app.main());
        app.settle();
        assertEquals(server.url() + "/index", sdkPageUrl());
        assertEquals("13800000001", EllanixLocalSaveUtil.getSpfi("account"));
        // The first request body must carry the game user id, the BINDGAME login source and the
        // app id.
        JSONObject sent = new JSONObject(server.received.get(0).body);
        assertEquals("g-1", sent.getString("gameUserId"));
        assertEquals("BINDGAME", sent.getString("loginFrom"));
        assertEquals("10001", sent.getString("appid"));

        app.run("back");
        // A later showSdkActivity opens the requested exchange page with its JSON fields as query
        // parameters.
        EllanixSDK.showSdkActivity(app.main(), "{\"page\":\"exchange\"}");
        app.settle();
        assertEquals(server.url() + "/exchange?page=exchange", sdkPageUrl());
    }

    @Test
    public void bindModeOpensTheBindPageForAnUnboundVisitor() throws Exception {
        // An unbound visitor token leads to the bind page, and the token stays in storage.
        bindMode("visitor-1");
        EllanixSDK.showMainActivity(app.main());
        app.settle();
        assertEquals(server.url() + "/bind", sdkPageUrl());
        assertEquals("visitor-1", EllanixLocalSaveUtil.getSpfi("accessToken"));
    }

    @Test
    public void bindModeWithoutBindInfoChecksTheVisitorAlone() throws Exception {
        bindMode("token-10001");
        // A callback that always returns null supplies no game user id, so the request checks only
        // the visitorToken.
        EllanixSDK.setSDKInfoCallback(new EllanixSDKInfoCallback() {
            @Override
            public String getInfo(String key, String params) {
                return null;
            }
        });
        EllanixSDK.showMainActivity(app.main());
        app.settle();
        assertEquals(server.url() + "/index", sdkPageUrl());
        assertEquals("token-10001", new JSONObject(server.received.get(0).body).getString("visitorToken"));
    }

    @Test
    public void bindModeReportsAFailedBindRequest() throws Exception {
        bindMode("token-10001");
        // With the server stopped the bind request fails, the only callback is an ERROR naming
        // BIND_REQUEST_FAIL, and no page opens.
        server.stop();
        EllanixSDK.showSdkActivity(app.main(), "{\"page\":\"exchange\"}");
        app.settle();
        assertEquals(1, callbacks.size());
        assertTrue(callbacks.get(0), callbacks.get(0).startsWith("ERROR ") && callbacks.get(0).contains("BIND_REQUEST_FAIL"));
        assertEquals(app.main(), app.top());
    }

    @Test
    public void updateUserGameInfoSendsTheUpdateWithTheToken() throws Exception {
        // With no stored token, no request is sent at all.
        EllanixSDK.updateUserGameInfo("u-1", "hero", "12", "s1");
        app.settle();
        assertTrue(server.received.isEmpty());

        EllanixLocalSaveUtil.setSpfi("accessToken", "token-10001");
        EllanixSDK.updateUserGameInfo("u-1", "hero", "12", "s1");
        app.settle();
        SdkServerStandIn.Received update = server.received.get(0);
        assertEquals("POST /client/api/user/game/update", update.method + " " + update.path);
        // The stored token goes out as a Bearer authorization header.
        assertEquals("Bearer token-10001", update.authorization);
    }

    @Test
    public void getServerListAndGetRealStatusGiveTheirCallbacks() throws Exception {
        EllanixLocalSaveUtil.setSpfi("accessToken", "token-10001");
        EllanixSDK.getServerList();
        app.settle();
        EllanixSDK.getRealStatus();
        app.settle();
        // Callbacks arrive in call order, the server list first and the real status second.
        assertTrue(callbacks.get(0), callbacks.get(0).startsWith("GET_SERVER_LIST [{\"serverId\":\"1\""));
        assertEquals("GET_REAL_STATUS {\"realStatus\":1,\"age\":28,\"userId\":\"10001\"}", callbacks.get(1));
    }

    @Test
    public void pageUrlsJoinRelativeOnesToTheWebUrl() throws Exception {
        // Example: page exchange and id 3 give web URL + /exchange?page=exchange&id=3, with the
        // fields in JSON key order.
        assertEquals(server.url() + "/exchange?page=exchange&id=3",
                EllanixSDK.getUrl(new JSONObject("{\"page\":\"exchange\",\"id\":3}"), "exchange"));
        // A relative path is prefixed with the web URL, while an absolute http URL loads as given,
        // and the stack ends with two activities.
        EllanixSDK.showMessageDetailActivity(app.main(), "/message/9");
        app.settle();
        assertEquals(server.url() + "/message/9", sdkPageUrl());
        EllanixSDK.showMessageDetailActivity(app.top(), "http://news.example/9");
        app.settle();
        assertEquals("http://news.example/9", sdkPageUrl());
        assertEquals(2, app.stack.size());
    }

    @Test
    public void portraitTypeOpensPortraitPages() {
        // The PORTRAIT type makes the SDK open PortraitActivity instead of the default landscape
        // page.
        EllanixSDK.setSDKType(EllanixSDK.EllanixSDKActivityType.PORTRAIT);
        EllanixSDK.showWebLoginActivity(app.main());
        app.settle();
        assertTrue(app.top() instanceof PortraitActivity);
    }

    @Test
    public void testOrderReachesTheStandInThroughTheProxySetting() throws Exception {
        EllanixHttpResult<EllanixResponse> order = EllanixWebImplement.GetTestOrder("{\"amount\":6,\"userId\":\"10001\"}");
        assertEquals(200, order.code);
        String orderSign = order.result.getData().getString("orderSign");
        assertEquals("/third/order/create", server.received.get(0).path);
        assertEquals(6, server.orders.get(orderSign).getInt("amount"));
    }
}
