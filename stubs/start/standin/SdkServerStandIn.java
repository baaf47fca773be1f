/*
 * Stand-in for the SDK's server, a sign-in service that is not rebuilt here. A JDK HttpServer on
 * 127.0.0.1 answers the paths that EllanixWebImplement calls, in the form its getResponse reads
 * (code, data, msg), from the accounts and game servers in stubs/sdk-server.json and from what each
 * request sends. It keeps every request it received.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SdkServerStandIn {
    public static final String DATA_FILE = "stubs/sdk-server.json";

    /** One request as the stand-in received it. */
    public static class Received {
        public final String method;
        public final String path;
        public final String authorization;
        public final String userAgent;
        public final String ellanixUserAgent;
        public final String body;

        Received(HttpExchange exchange, String body) {
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.authorization = exchange.getRequestHeaders().getFirst("Authorization");
            this.userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            this.ellanixUserAgent = exchange.getRequestHeaders().getFirst("Ellanix-User-Agent");
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + " [" + authorization + "]" + (body.isEmpty() ? "" : " " + body);
        }
    }

    public final List<Received> received = Collections.synchronizedList(new ArrayList<>());
    /** Orders created by /third/order/create, by orderSign; none is ever paid here. */
    public final Map<String, JSONObject> orders = Collections.synchronizedMap(new LinkedHashMap<>());
    private final JSONObject data;
    private final HttpServer server;

    public SdkServerStandIn() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Received request = new Received(exchange, body);
        received.add(request);
        int status;
        String text;
        try {
            JSONObject answer = answer(request);
            status = answer == null ? 404 : 200;
            text = answer == null ? "not found" : answer.toString();
        } catch (JSONException e) {
            status = 400;
            text = "bad request: " + e.getMessage();
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(Received request) throws JSONException {
        String token = request.authorization != null && request.authorization.startsWith("Bearer ")
                ? request.authorization.substring("Bearer ".length()) : null;
        JSONObject account = account(token);
        switch (request.method + " " + request.path) {
            case "GET /client/api/user/status":
                if (account == null) return reply(-401, null, "token invalid");
                JSONObject info = new JSONObject().put("userId", account.getString("userId"))
                        .put("phone", account.getString("phone"));
                return reply(0, new JSONObject().put("complete", account.getBoolean("complete")).put("info", info), null);
            case "GET /client/api/user/realname/status":
                if (account == null) return reply(-401, null, "token invalid");
                return reply(0, new JSONObject(account.getJSONObject("realName").toString())
                        .put("userId", account.getString("userId")), null);
            case "GET /client/api/developer/server/list":
                return reply(0, new JSONObject().put("serverList", data.getJSONArray("serverList")), null);
            case "POST /client/api/user/game/update":
                if (account == null) return reply(-401, null, "token invalid");
                account.put("game", new JSONObject(request.body));
                return reply(0, null, null);
            case "POST /client/open/login":
                JSONObject visitor = account(new JSONObject(request.body).optString("visitorToken", null));
                if (visitor == null) return reply(7777, null, "not bound");
                return reply(0, new JSONObject().put("token", visitor.getString("token"))
                        .put("phone", visitor.getString("phone")), null);
            case "POST /third/order/create":
                JSONObject order = new JSONObject(request.body);
                String orderSign = String.format("%08x%04d", request.body.hashCode(), orders.size() + 1);
                order.put("orderSign", orderSign).put("paid", false);
                orders.put(orderSign, order);
                return reply(0, order, null);
            default:
                return null;
        }
    }

    private JSONObject account(String token) throws JSONException {
        for (int i = 0; token != null && i < data.getJSONArray("accounts").length(); i++) {
            JSONObject account = data.getJSONArray("accounts").getJSONObject(i);
            if (account.getString("token").equals(token)) {
                return account;
            }
        }
        return null;
    }

    private static JSONObject reply(int code, JSONObject data, String msg) throws JSONException {
        JSONObject reply = new JSONObject().put("code", code);
        if (data != null) reply.put("data", data);
        if (msg != null) reply.put("msg", msg);
        return reply;
    }
}
