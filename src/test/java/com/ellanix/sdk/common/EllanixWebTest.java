/*
 * Tests the HTTP layer. They check the headers EllanixWebClient sends on GET and POST and how it
 * reads error bodies. They also check how EllanixWebImplement's private getResponse parses bodies
 * and how getUrlParam encodes maps and JSON objects into query strings.
 */
package com.ellanix.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.ellanix.sdk.entity.EllanixResponse;
import com.ellanix.sdk.utils.EllanixLocalSaveUtil;
import com.example.tmld_bjjf.AppTestBase;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.SdkServerStandIn;

public class EllanixWebTest extends AppTestBase {

    /**
     * Calls the private static getResponse by reflection on a made-up 200 response, so parsing is
     * tested without a network call.
     */
    private static EllanixResponse parse(String body) throws Exception {
        Method getResponse = EllanixWebImplement.class.getDeclaredMethod("getResponse", EllanixHttpResponse.class);
        getResponse.setAccessible(true);
        EllanixHttpResponse response = new EllanixHttpResponse();
        response.code = 200;
        response.body = body;
        // The null target works because getResponse is static.
        return (EllanixResponse) getResponse.invoke(null, response);
    }

    @Test
    public void requestsCarryTheTokenAndBothUserAgents() {
        EllanixLocalSaveUtil.setSpfi("accessToken", "token-10001");
        EllanixWebClient.getMessage(server.url() + "/client/api/user/status", "");
        EllanixWebClient.postMessage(server.url() + "/client/open/login", "{}");
        String deviceId = EllanixLocalSaveUtil.getDeviceId();
        for (SdkServerStandIn.Received request : server.received) {
            assertEquals("Bearer token-10001", request.authorization);
            // Each request must carry two user agents: a gfanxsdk/1.0 one naming the Android
            // release, and the Ellanix header built by EllanixSystemUtils.
            assertTrue(request.userAgent, request.userAgent.startsWith("gfanxsdk/1.0 (Liunx;U;Android " + Build.VERSION.RELEASE + ";"));
            assertEquals("EllanixSdk/3.1 (appId:10001;deviceId:" + deviceId + ";appVersion:1.0)", request.ellanixUserAgent);
        }
        // Exactly one GET and one POST must have reached the server.
        assertEquals(2, server.received.size());
    }

    @Test
    public void aNon200AnswerIsReadFromTheErrorStream() {
        // A 404 still yields a response, with its body read from the error stream.
        EllanixHttpResponse response = EllanixWebClient.getMessage(server.url() + "/no/such/path", "");
        assertEquals(404, response.code);
        assertEquals("not found", response.body);
        assertEquals(404, EllanixWebClient.postMessage(server.url() + "/no/such/path", "{}").code);
    }

    @Test
    public void getResponseNeedsANumericCodeAndDropsAnEmptyMessage() throws Exception {
        // A non-numeric or missing code, or data that is an array rather than an object, gives
        // null, and an empty msg becomes a null message.
        assertNull(parse("{\"code\":\"x\"}"));
        assertNull(parse("{\"msg\":\"no code\"}"));
        assertNull(parse("{\"code\":0,\"data\":[1]}"));
        EllanixResponse empty = parse("{\"code\":0,\"msg\":\"\"}");
        assertNull(empty.getMessage());
        assertNull(empty.getData());
        EllanixResponse full = parse("{\"code\":5,\"data\":{\"a\":1},\"msg\":\"hi\"}");
        assertEquals(5, full.getCode());
        assertEquals(1, full.getData().getInt("a"));
        assertEquals("hi", full.getMessage());
    }

    @Test
    public void urlParamsOfAMapAndOfAJsonObject() throws Exception {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("a", "1");
        map.put("b", "x y&z");
        map.put("c", null);
        // Each pair becomes "&key=value" with form encoding: a space becomes "+", "&" becomes %26
        // and a null value becomes empty, while an empty map gives "".
        assertEquals("&a=1&b=x+y%26z&c=", EllanixWebImplement.getUrlParam(map));
        assertEquals("", EllanixWebImplement.getUrlParam(new LinkedHashMap<String, String>()));
        // In a JSON object, a JSON null is written as the text null and a nested object as its
        // encoded JSON text.
        assertEquals("&page=p%2F1&n=null&o=%7B%22k%22%3A2%7D",
                EllanixWebImplement.getUrlParam(new JSONObject("{\"page\":\"p/1\",\"n\":null,\"o\":{\"k\":2}}")));
    }
}
