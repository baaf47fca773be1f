/*
 * Sends POST and GET requests through HttpURLConnection and returns the status code and body text
 * in an EllanixHttpResponse. The URL's scheme picks the plain or the HTTPS connection builder.
 * Every builder sets 15-second connect and read timeouts, a JSON content type, two user-agent
 * headers and a Bearer token read from local storage under "accessToken" each time a connection is
 * built. HTTPS connections pass through checkHttps, which runs the platform's default trust checks
 * and, when EllanixHttpsUtil.checkHttpsClient() is true, adds certificate date checks and a second
 * hostname rule.
 */
package com.ellanix.sdk.common;

import android.os.Build;
import android.util.Log;

import com.ellanix.sdk.WLOG;
import com.ellanix.sdk.utils.EllanixHttpsUtil;
import com.ellanix.sdk.utils.EllanixLocalSaveUtil;
import com.ellanix.sdk.utils.EllanixSystemUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class EllanixWebClient {
    /**
     * 连接超时时间
     */
    private static final int connectionOutTime = 15 * 1000;

    /**
     * post请求发送消息并返回状态码及返回内容
     */
    public static EllanixHttpResponse postMessage(String url, String params) {
        // The response object exists from the start, so an IOException before the status is read
        // returns code 0 and a null body rather than null.
        HttpURLConnection conn = null;
        EllanixHttpResponse response = new EllanixHttpResponse();
        try {
            // sendPost has already connected and written the body; getResponseCode then waits for
            // the server's reply.
            conn = sendPost(url, params);

            response.code = conn.getResponseCode();
            // Any status other than 200 reads the error stream; inputStreamToString turns a null
            // error stream into "".
            if (response.code == HttpURLConnection.HTTP_OK) {
                // 获取URL的响应
                response.body = inputStreamToString(conn.getInputStream());
            } else {
                response.body = inputStreamToString(conn.getErrorStream());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs only after the body has been read into a string, so disconnecting loses no
            // data.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return response;
    }

    /**
     * post请求发送消息
     */
    private static HttpURLConnection sendPost(String url, String params) throws IOException {
        OutputStream out = null;
        HttpURLConnection conn = null;
        URL serverUrl = new URL(url);
        if (url.startsWith("http://")) {
            conn = createPostConn(serverUrl);
        } else if (url.startsWith("https://")) {
            conn = createPostConnHttps(serverUrl);
        }

        // Connecting before the body is written matches the order in which HttpURLConnection sends
        // the request line and headers ahead of the output.
        conn.connect();

        // A null params sends a POST with no body; otherwise the string is encoded with
        // String.getBytes(), which uses the platform's default charset.
        if (params != null) {
            out = conn.getOutputStream();
            out.write(params.getBytes());
            out.flush();
            out.close();
        }

        return conn;
    }

    private static HttpURLConnection createPostConn(URL url) throws IOException, ProtocolException {
        // Plain-HTTP POST builder; all settings must be applied before connect, because headers
        // and method are fixed once the connection opens.
        HttpURLConnection httpURLConnection=(HttpURLConnection)url.openConnection();
        httpURLConnection.setConnectTimeout(connectionOutTime);
        httpURLConnection.setReadTimeout(connectionOutTime);
        // 设置是否向httpURLConnection输出，因为post请求参数要放在
        // http正文内，因此需要设为true, 默认情况下是false;
        httpURLConnection.setDoOutput(true);
        // 是否从httpUrlConnection读入，默认情况下是true;
        httpURLConnection.setDoInput(true);
        httpURLConnection.setRequestMethod("POST");

        httpURLConnection.setRequestProperty("Content-type", "application/json;charset=utf-8");

        // Built from the app version name and the device's Android release, model and build
        // number, and sent as User-Agent.
        String defaultAgent = "gfanxsdk/" + EllanixSystemUtils.getAppVersionName() + " (Liunx;U;Android "	+ Build.VERSION.RELEASE	+ ";" + Build.MODEL + " Build/" + Build.VERSION.INCREMENTAL + ")";
        String ellanixDefaultAgent = EllanixSystemUtils.getRequestHeaderUserAgent();

        httpURLConnection.setRequestProperty("User-Agent", defaultAgent);
        httpURLConnection.setRequestProperty("Ellanix-User-Agent", ellanixDefaultAgent);
        // The token is read each time a connection is built, so a token that EllanixSDK stores
        // after login is used on the next request.
        httpURLConnection.setRequestProperty("Authorization", "Bearer " + EllanixLocalSaveUtil.getSpfi("accessToken"));

        // Post请求不能使用缓存
        httpURLConnection.setUseCaches(false);
        // Redirects are followed within the same connection.
        httpURLConnection.setInstanceFollowRedirects(true);

        return httpURLConnection;
    }

    /**
     * Plain-HTTP GET builder with the same timeouts and headers as the POST builders but no
     * output; the caller must call connect itself.
     */
    private static HttpURLConnection createGetConnection(URL url) throws IOException, ProtocolException {
        HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
        // 设置连接超时时间和读取超时时间
        httpUrlConnection.setConnectTimeout(connectionOutTime);
        httpUrlConnection.setReadTimeout(connectionOutTime);

        httpUrlConnection.setRequestMethod("GET");
        // 是否从httpUrlConnection读入，默认情况下是true;
        httpUrlConnection.setDoInput(true);
        // 设置通用的请求属性
        httpUrlConnection.setRequestProperty("Content-type", "application/json;charset=utf-8");



        String defaultAgent = "gfanxsdk/" + EllanixSystemUtils.getAppVersionName() + " (Liunx;U;Android "	+ Build.VERSION.RELEASE	+ ";" + Build.MODEL + " Build/" + Build.VERSION.INCREMENTAL + ")";
        String ellanixDefaultAgent = EllanixSystemUtils.getRequestHeaderUserAgent();

        httpUrlConnection.setRequestProperty("User-Agent", defaultAgent);
        httpUrlConnection.setRequestProperty("Ellanix-User-Agent", ellanixDefaultAgent);
        httpUrlConnection.setRequestProperty("Authorization", "Bearer " + EllanixLocalSaveUtil.getSpfi("accessToken"));

        httpUrlConnection.setUseCaches(false);
        httpUrlConnection.setInstanceFollowRedirects(true);

        return httpUrlConnection;
    }

    public static void reLogin(){
    }

    /**
     * checkHttps installs the socket factory and hostname verifier first, and the usual POST
     * settings are applied to the connection it returns.
     */
    private static HttpsURLConnection createPostConnHttps(URL url) throws IOException, ProtocolException {
        HttpsURLConnection httpURLConnection=(HttpsURLConnection)url.openConnection();

        httpURLConnection=checkHttps(httpURLConnection);
        httpURLConnection.setConnectTimeout(connectionOutTime);
        httpURLConnection.setReadTimeout(connectionOutTime);
        // 设置是否向httpURLConnection输出，因为post请求参数要放在
        // http正文内，因此需要设为true, 默认情况下是false;
        httpURLConnection.setDoOutput(true);
        // 是否从httpUrlConnection读入，默认情况下是true;
        httpURLConnection.setDoInput(true);
        httpURLConnection.setRequestMethod("POST");

        httpURLConnection.setRequestProperty("Content-type", "application/json;charset=utf-8");

        String defaultAgent = "gfanxsdk/" + EllanixSystemUtils.getAppVersionName() + " (Liunx;U;Android "	+ Build.VERSION.RELEASE	+ ";" + Build.MODEL + " Build/" + Build.VERSION.INCREMENTAL + ")";
        String ellanixDefaultAgent = EllanixSystemUtils.getRequestHeaderUserAgent();

        httpURLConnection.setRequestProperty("User-Agent", defaultAgent);
        httpURLConnection.setRequestProperty("Ellanix-User-Agent", ellanixDefaultAgent);
        httpURLConnection.setRequestProperty("Authorization", "Bearer " + EllanixLocalSaveUtil.getSpfi("accessToken"));

        // Post请求不能使用缓存
        httpURLConnection.setUseCaches(false);
        httpURLConnection.setInstanceFollowRedirects(true);

        return httpURLConnection;
    }

    /**
     * HTTPS GET builder: checkHttps runs first, then the same GET settings as createGetConnection.
     */
    private static HttpURLConnection createGetConnectionHttps(URL url) throws IOException, ProtocolException {
        HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
        httpsURLConnection = checkHttps(httpsURLConnection);
        // 设置连接超时时间和读取超时时间
        httpsURLConnection.setConnectTimeout(connectionOutTime);
        httpsURLConnection.setReadTimeout(connectionOutTime);

        httpsURLConnection.setRequestMethod("GET");
        // 是否从httpUrlConnection读入，默认情况下是true;
        httpsURLConnection.setDoInput(true);
        // 设置通用的请求属性
        httpsURLConnection.setRequestProperty("Content-type", "application/json;charset=utf-8");

        String defaultAgent = "gfanxsdk/" + EllanixSystemUtils.getAppVersionName() + " (Liunx;U;Android "	+ Build.VERSION.RELEASE	+ ";" + Build.MODEL + " Build/" + Build.VERSION.INCREMENTAL + ")";
        String ellanixDefaultAgent = EllanixSystemUtils.getRequestHeaderUserAgent();

        httpsURLConnection.setRequestProperty("User-Agent", defaultAgent);
        httpsURLConnection.setRequestProperty("Ellanix-User-Agent", ellanixDefaultAgent);
        httpsURLConnection.setRequestProperty("Authorization", "Bearer " + EllanixLocalSaveUtil.getSpfi("accessToken"));

        httpsURLConnection.setUseCaches(false);
        httpsURLConnection.setInstanceFollowRedirects(true);

        return httpsURLConnection;
    }

    /**
     * get请求发送消息并返回状态码及返回内容
     */
    public static EllanixHttpResponse getMessage(String url, String message) {
        // The message argument is passed to sendGet, and no request body is sent with it.
        HttpURLConnection conn = null;
        EllanixHttpResponse response = null;
        try {
            conn = sendGet(url, message);
            // sendGet only builds the connection, so connect is called here before the status is
            // read.
            conn.connect();
            // Created only after connect succeeds, so a bad URL or a failed connection makes
            // getMessage return null, unlike postMessage.
            response = new EllanixHttpResponse();
            response.code = conn.getResponseCode();
            if (response.code == HttpURLConnection.HTTP_OK) {
                // 获取URL的响应
                response.body = inputStreamToString(conn.getInputStream());
            } else {
                response.body = inputStreamToString(conn.getErrorStream());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return response;
    }

    /**
     * 创建get请求的连接
     */
    private static HttpURLConnection sendGet(String url, String message) throws IOException {
        HttpURLConnection conn = null;
        URL serverUrl = new URL(url);
        if (url.startsWith("http://")) {
            conn = createGetConnection(serverUrl);
        } else {
            conn = createGetConnectionHttps(serverUrl);
        }
        return conn;
    }

    /**
     * Reads the stream as UTF-8 line by line and joins the lines with no separators, so "a\nb"
     * becomes "ab"; a null stream gives "".
     */
    private static String inputStreamToString(InputStream is) throws IOException {
        if (is != null) {
            StringBuilder sb = new StringBuilder();
            String line;
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf-8"));
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        }
        return "";
    }

    private static void showlog(String info){
        Log.d("EllanixWebClient", info);
    }


    /**
     * Copies the stream in chunks of up to 1024 bytes until read returns -1, then closes both
     * streams; 2500 bytes arrive as 1024, 1024 and 452.
     */
    public static byte[] readStream(InputStream inStream) throws Exception {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        outStream.close();
        inStream.close();
        return outStream.toByteArray();
    }

    public static HttpsURLConnection checkHttps(HttpsURLConnection connection) {
        // A one-element array lets the anonymous trust manager and hostname verifier share a
        // mutable flag for this connection, because captured locals must be effectively final.
        final Boolean[] verified = {false};

        try {
            // 系统默认的证书链校验
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            // The first trust manager is used as the X509 manager that every custom check calls
            // first.
            final X509TrustManager defaultManager = (X509TrustManager) factory.getTrustManagers()[0];

            // 设置信任服务器证书
            TrustManager[] manager = { new X509TrustManager() {
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return defaultManager.getAcceptedIssuers();
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    // The default chain check always runs first, and its CertificateException goes
                    // back to the TLS handshake whatever checkHttpsClient returns.
                    defaultManager.checkServerTrusted(chain, authType);

                    // The extra checks run only when checkHttpsClient returns true; otherwise
                    // verified stays false.
                    if(EllanixHttpsUtil.checkHttpsClient()){
                        // 服务器端需要验证的时候
                        if (chain == null || chain.length == 0) {
                            WLOG.d("服务器X509验证失败!");
                            verified[0] = false;
                            throw new IllegalArgumentException("服务器X509验证失败!");
                        } else {
                            for (X509Certificate cert : chain)
                            {
                                try
                                {
                                    // Throws when the current time is outside the certificate's
                                    // validity period; the exception is logged and rethrown, so
                                    // the handshake fails.
                                    cert.checkValidity(); // 验证证书时间
                                }
                                catch (CertificateExpiredException | CertificateNotYetValidException e)
                                {
                                    WLOG.d("证书验证出错:" + e.getMessage());
                                    verified[0] = false;
                                    throw e;
                                }
                            }
                        }
                        // Set only after every certificate in the chain has passed its date check.
                        verified[0] = true;
                    }
                }

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }

            } };

            // The TLS context gets no key managers, the custom trust manager, and the default
            // source of randomness.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, manager, null);
            connection.setSSLSocketFactory(sslContext.getSocketFactory());
            // The setHostnameVerifier call below replaces this verifier, so the anonymous verifier
            // is the one the connection keeps.
            connection.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

            connection.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    // 主机名必须与证书匹配
                    if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)) {
                        return false;
                    }
                    // When checkHttpsClient is true, a session is also rejected if its certificate
                    // does not match the wildcard pattern given here and the trust manager has not
                    // set verified; either condition holding lets it pass.
                    if(EllanixHttpsUtil.checkHttpsClient() && !HttpsURLConnection.getDefaultHostnameVerifier().verify("*.sdkhost.example", session) && EllanixHttpsUtil.checkHttpsClient() && !verified[0]){
                        return false;
                    }
                    return true;
                }
            });
        } catch (KeyManagementException e) {
            // Set-up failures are only printed, and the connection is returned with whatever
            // socket factory and verifier were installed before the exception.
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }

        return connection;
    }

}
