package com.example.tmld_bjjf;

import com.ellanix.sdk.activity.BaseActivity;
import com.ellanix.sdk.api.EllanixSDK;
import com.ellanix.sdk.api.EllanixSDKListener;
import com.ellanix.sdk.helper.EllanixMessageDialogQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.AppDriver;
import standin.LoggedWebView;
import standin.SdkServerStandIn;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app as the start does, against the SDK server stand-in, with the SDK's statics reset. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected SdkServerStandIn server;
    protected AppDriver app;
    /** "KEY value" for each call of the SDK listener that MainActivity registered. */
    protected final List<String> callbacks = new CopyOnWriteArrayList<>();
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void startApp() throws Exception {
        // Statics outlive a test within one JVM, so each is set back to its starting value before
        // the app starts.
        setStatic(EllanixSDK.class, "bindCallback", null);
        // ELLANIX_REGIST is the mode every test starts from, and BIND tests switch it themselves.
        setStatic(EllanixSDK.class, "mode", EllanixSDK.EllanixSDKMode.ELLANIX_REGIST);
        setStatic(EllanixMessageDialogQueue.class, "messageQueue", null);
        EllanixSDK.bSuccess = false;
        EllanixSDK.ellanixSDKShow = false;
        BaseActivity.activity = null;
        BaseActivity.gf_wvMain = null;
        LoggedWebView.loads.clear();
        LoggedWebView.debugging = null;
        server = new SdkServerStandIn();
        // Everything the app prints goes to this buffer as UTF-8, which printed() returns.
        app = new AppDriver(server, new PrintStream(printed, true, "UTF-8"));
        app.start();
        // The listener is read after start, so the wrapper forwards to the listener the app itself
        // registered.
        EllanixSDKListener appListener = EllanixSDK.getSDKListener();
        EllanixSDK.setSDKListener(new EllanixSDKListener() {
            @Override
            public void callback(String key, String msg) {
                callbacks.add(key + " " + msg);
                appListener.callback(key, msg);
            }
        });
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * getDeclaredField with setAccessible reaches private statics, but only fields declared on
     * that exact class.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected String printed() {
        return printed.toString();
    }

    /** The URL last loaded into the SDK page on top, or null when none is open. */
    protected static String sdkPageUrl() {
        return BaseActivity.gf_wvMain == null ? null : shadowOf(BaseActivity.gf_wvMain).getLastLoadedUrl();
    }

    protected String gamePageUrl() throws ReflectiveOperationException {
        // The last URL loaded into the game WebView, which also carries the javascript: calls the
        // SDK makes to the page.
        return shadowOf(app.gamePage()).getLastLoadedUrl();
    }
}
