/*
 * The start's engine (stubs/, not a test). Under Robolectric no web page runs, so this plays the
 * part of the device, the game page and the SDK's pages: it starts MainActivity as the manifest
 * joins it, points the SDK at the server stand-in, carries out one typed line at a time through the
 * app's own callbacks and JS bridges, and after each prints what the app did.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.ellanix.sdk.activity.BaseActivity;
import com.ellanix.sdk.common.EllanixWebImplement;
import com.ellanix.sdk.components.EllanixTopView;
import com.example.tmld_bjjf.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class AppDriver {
    private static final List<String> APP_LOG_TAGS = Arrays.asList("syTmld", "ellanixLog", "EllanixWebClient");

    public final SdkServerStandIn server;
    public final Application app = RuntimeEnvironment.getApplication();
    /** The activities on screen, the top one first. */
    public final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final PrintStream out;
    private final Handler javaBridge;
    private int logsSeen;
    private int loadsSeen;
    private int requestsSeen;
    private int dialogsSeen;
    private int toastsSeen;
    private Object permissionRequestSeen;
    private int buttonX;

    public AppDriver(SdkServerStandIn server, PrintStream out) {
        this.server = server;
        this.out = out;
        HandlerThread thread = new HandlerThread("JavaBridge");
        thread.start();
        javaBridge = new Handler(thread.getLooper());
    }

    /** The launcher starts MainActivity; then the SDK's hosts are pointed at the stand-in. */
    public MainActivity start() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        stack.push(Robolectric.buildActivity(MainActivity.class).setup());
        EllanixWebImplement.WEB_URL = server.url();
        EllanixWebImplement.HTTPS_BASE_URL = server.url();
        out.println("started MainActivity; SDK hosts now " + server.url());
        settle();
        return main();
    }

    /** A web browser on the device, for the SDK's "open in browser" pages. */
    public void installBrowser() {
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    public MainActivity main() {
        return (MainActivity) stack.peekLast().get();
    }

    public Activity top() {
        return stack.peek().get();
    }

    public WebView gamePage() throws ReflectiveOperationException {
        Field field = MainActivity.class.getDeclaredField("mWebView");
        field.setAccessible(true);
        return (WebView) field.get(main());
    }

    /** Carries out one line; returns what a bridge call returned, else null. */
    public Object run(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        Object result = null;
        switch (words[0]) {
            case "grant":
            case "deny":
            case "cancel":
                boolean grant = words[0].equals("grant");
                ShadowActivity.PermissionsRequest request = shadowOf(main()).getLastRequestedPermission();
                if (grant) {
                    shadowOf(app).grantPermissions(request.requestedPermissions);
                }
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                Intent answer = words[0].equals("cancel") ? null : new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
                Method dispatch = Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
                dispatch.setAccessible(true);
                dispatch.invoke(main(), request.requestCode, answer);
                break;
            case "loaded":
                WebView page = gamePage();
                String url = shadowOf(page).getLastLoadedUrl();
                shadowOf(page).pushEntryToHistory(url);
                shadowOf(page).getWebViewClient().onPageFinished(page, url);
                break;
            case "page":
                String value = words.length > 2 ? line.trim().split("\\s+", 3)[2] : null;
                result = callBridge(shadowOf(gamePage()).getJavascriptInterface("EllanixSDK"),
                        "callFromJS", words[1], value);
                break;
            case "sdk":
                if (BaseActivity.gf_wvMain == null) {
                    out.println("no SDK page is open");
                    break;
                }
                result = callBridge(shadowOf(BaseActivity.gf_wvMain).getJavascriptInterface("appBridge"),
                        words[1], (Object[]) Arrays.copyOfRange(words, 2, words.length));
                out.println("returned " + result);
                break;
            case "tap":
                tap();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // its slide
                break;
            case "back":
                top().onBackPressed();
                break;
            case "wait":
                // The SDK's timers run on real time, so the main looper's clock follows it.
                long last = System.currentTimeMillis();
                long end = last + Long.parseLong(words[1]);
                while (last < end) {
                    Thread.sleep(Math.min(50, end - last));
                    long now = System.currentTimeMillis();
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
                    last = now;
                    settle();
                }
                break;
            case "shot":
                Bitmap screen = ShadowInstrumentation.getInstrumentation().getUiAutomation().takeScreenshot();
                try (OutputStream file = new FileOutputStream(words[1])) {
                    screen.compress(Bitmap.CompressFormat.PNG, 100, file);
                }
                out.println("saved " + words[1]);
                break;
            default:
                out.println("unknown: " + line + " (grant, deny, loaded, page TAG [VALUE], sdk METHOD [ARG...], tap, back, wait MS, shot FILE)");
        }
        settle();
        if (floatingButton().getWl().x != buttonX) {
            buttonX = floatingButton().getWl().x;
            out.println("floating button now at x=" + buttonX);
        }
        return result;
    }

    /** Calls a JS bridge method on the JavaBridge thread, as WebView does for a page's call. */
    private Object callBridge(Object bridge, String name, Object... args) throws Exception {
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            // A method is picked by its name and argument count only, with no check for the
            // @JavascriptInterface annotation, which WebView requires from API 17 on for any
            // method a page calls.
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                FutureTask<Object> call = new FutureTask<>(() -> method.invoke(bridge, args));
                javaBridge.post(call);
                try {
                    return call.get(30, TimeUnit.SECONDS);
                } catch (java.util.concurrent.ExecutionException e) {
                    Throwable cause = e.getCause() instanceof InvocationTargetException ? e.getCause().getCause() : e.getCause();
                    out.println("the page's call threw " + cause);
                    return null;
                }
            }
        }
        out.println("no bridge method " + name + " taking " + args.length + " argument(s)");
        return null;
    }

    /** A tap, a DOWN and an UP at one point, on the floating button. */
    public EllanixTopView tap() {
        EllanixTopView button = floatingButton();
        int x = button.getWidth() / 2;
        int y = button.getHeight() / 2;
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        return button;
    }

    public EllanixTopView floatingButton() {
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view instanceof EllanixTopView) {
                return (EllanixTopView) view;
            }
        }
        throw new IllegalStateException("no floating button");
    }

    /**
     * Lets the main looper and the SDK's threads finish, starts or closes the activities they
     * asked for, and prints what happened.
     */
    public void settle() {
        for (int round = 0; round < 1000; round++) {
            boolean running = sdkThreadsRunning();
            shadowOf(Looper.getMainLooper()).idle();
            report();
            boolean moved = startActivities() | closeActivities();
            report();
            if (running) {
                sleep(20);
            } else if (!moved && !sdkThreadsRunning()) {
                return;
            }
        }
    }

    private static boolean sdkThreadsRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && thread.getClass().getName().startsWith("com.ellanix")) {
                return true;
            }
        }
        return false;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @SuppressWarnings("unchecked")
    private boolean startActivities() {
        boolean started = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            started = true;
            // A chooser intent is only printed, and its target is never started, whereas Android
            // would show the chooser and then open the app the user picks.
            if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
                Intent target = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                out.println("browser asked to open " + target.getData());
                continue;
            }
            // Intents with no component are skipped here, while Android would resolve such an
            // implicit intent through the package manager and start the activity that matches it,
            // such as the browser that installBrowser registers.
            if (intent.getComponent() == null) {
                continue; // the system's own, such as the permission prompt, printed by report()
            }
            StringBuilder extras = new StringBuilder();
            for (String key : intent.getExtras() == null ? new ArrayList<String>() : intent.getExtras().keySet()) {
                extras.append(' ').append(key).append('=').append(intent.getExtras().get(key));
            }
            out.println("start " + intent.getComponent().getShortClassName() + extras);
            stack.peek().pause();
            try {
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                // Each started intent pushes a new activity on top, whatever its flags or the
                // target's launch mode, whereas Android honours them: for example, it reuses a
                // singleTop activity that is already on top, or clears the activities above the
                // target for FLAG_ACTIVITY_CLEAR_TOP.
                stack.push(Robolectric.buildActivity(type, intent).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return started;
    }

    private boolean closeActivities() {
        boolean closed = false;
        for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
            // The bottom activity is never closed here, even when it is finishing, whereas on
            // Android a finishing MainActivity would be stopped and destroyed like any other
            // activity.
            if (controller != stack.peekLast() && controller.get().isFinishing()) {
                boolean wasTop = controller == stack.peek();
                if (wasTop) {
                    controller.pause();
                }
                controller.stop().destroy();
                stack.remove(controller);
                out.println("closed " + controller.get().getClass().getSimpleName());
                if (wasTop) {
                    stack.peek().resume();
                }
                closed = true;
            }
        }
        return closed;
    }

    private void report() {
        for (; requestsSeen < server.received.size(); requestsSeen++) {
            out.println("server received " + server.received.get(requestsSeen));
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsSeen < logs.size(); logsSeen++) {
            ShadowLog.LogItem item = logs.get(logsSeen);
            if (APP_LOG_TAGS.contains(item.tag)) {
                out.println("log " + item.tag + ": " + item.msg);
            }
        }
        for (; loadsSeen < LoggedWebView.loads.size(); loadsSeen++) {
            out.println("load " + LoggedWebView.loads.get(loadsSeen));
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
            List<String> texts = new ArrayList<>();
            collectTexts(dialogs.get(dialogsSeen).getWindow().getDecorView(), texts);
            out.println("dialog " + texts);
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            out.println("toast " + ShadowToast.getTextOfLatestToast());
        }
        ShadowActivity.PermissionsRequest request = shadowOf(main()).getLastRequestedPermission();
        if (request != null && request != permissionRequestSeen) {
            permissionRequestSeen = request;
            out.println("asks for permissions " + Arrays.toString(request.requestedPermissions));
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
