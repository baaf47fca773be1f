/*
 * Tests the SDK's UI components. The alert queue must show dialogs one at a time and only over an
 * SDK page, and alerts that close on a timer or carry a link must behave as described. The
 * floating button must tuck away after five seconds, come back on a tap and snap to the nearer
 * edge, and the easing curve must match the cubic formula. Timing checks use the driver's "wait"
 * command between assertions.
 */
package com.ellanix.sdk.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.ellanix.sdk.R;
import com.ellanix.sdk.api.EllanixSDK;
import com.ellanix.sdk.entity.EllanixAlertMessage;
import com.ellanix.sdk.helper.EllanixMessageDialogQueue;
import com.ellanix.sdk.utils.EllanixLocalSaveUtil;
import com.example.tmld_bjjf.AppTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class ComponentsTest extends AppTestBase {

    @Before
    public void showTheGamePage() throws Exception {
        app.run("grant");
    }

    /**
     * Reads the title text of an alert dialog.
     */
    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.gf_alert_title_text)).getText().toString();
    }

    private void openSdkPage() {
        EllanixSDK.showWebLoginActivity(app.main());
        app.settle();
    }

    @Test
    public void queuedAlertsShowOnlyOnAnSdkPageOneAfterAnother() {
        EllanixMessageDialogQueue queue = EllanixMessageDialogQueue.getInstance();
        // An alert queued over the main game activity is held rather than shown.
        queue.setAndShow(app.main(), new EllanixAlertMessage("first"));
        app.settle();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        openSdkPage();
        // On the SDK page the oldest alert shows first, and closing it brings up the next, for two
        // shown dialogs in all.
        queue.setAndShow(app.top(), new EllanixAlertMessage("second"));
        app.settle();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertEquals(1, shown.size());
        assertEquals("first", title(shown.get(0)));

        shown.get(0).findViewById(R.id.gf_alert_close).performClick();
        app.settle();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals("second", title(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void anAlertWithACloseTimeClosesItself() throws Exception {
        openSdkPage();
        // A close time of 1000 ms dismisses the dialog on its own, and waiting 1.5 s passes that
        // time.
        EllanixMessageDialogQueue.getInstance().setAndShow(app.top(), new EllanixAlertMessage("bye", 1000));
        app.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        app.run("wait 1500");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aTappedDescriptionWithAUrlOpensTheDetailPage() {
        openSdkPage();
        EllanixAlertMessage message = new EllanixAlertMessage(EllanixAlertDialog.EllanixAlertDialogType.ERROR, "more", "notice");
        // When the description is tapped, a relative url on the message is joined to the web URL
        // and the dialog is dismissed.
        message.url = "/notice/3";
        EllanixMessageDialogQueue.getInstance().setAndShow(app.top(), message);
        app.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.gf_alert_desc_rl).performClick();
        app.settle();
        assertFalse(dialog.isShowing());
        assertEquals(server.url() + "/notice/3", sdkPageUrl());
        assertEquals(2, app.stack.size());
    }

    @Test
    public void theFloatingButtonTucksAwayAfterFiveSecondsAndATapBringsItBack() throws Exception {
        EllanixTopView button = app.floatingButton();
        // edge is 20 dp in pixels, the offset the button keeps from the screen side.
        int edge = button.dip2px(button.getContext(), 20);
        app.run("wait 4000");
        // At 4 s the button is still at x 0, and by 6.5 s it has slid to -edge, partly off screen.
        assertEquals(0, button.getWl().x);
        app.run("wait 2500");
        assertEquals(-edge, button.getWl().x);

        // A tap on the tucked button only slides it back out to +edge, and the main page stays on
        // top.
        app.run("tap");
        app.run("wait 600");
        assertEquals(edge, button.getWl().x);
        assertSame(app.main(), app.top());
    }

    @Test
    public void aTapOnTheShownButtonOpensTheMainPage() throws Exception {
        // Without a token a tap opens the login page, and with a stored token it opens the index
        // page.
        app.run("tap");
        assertEquals(server.url() + "/login", sdkPageUrl());
        app.run("back");

        EllanixLocalSaveUtil.setSpfi("accessToken", "token-10001");
        app.run("tap");
        assertEquals(server.url() + "/index", sdkPageUrl());
    }

    /**
     * Simulates a drag with down, move and up events dx pixels apart, then waits for the snap
     * animation.
     */
    private void drag(EllanixTopView button, int dx) throws Exception {
        int x = button.getWidth() / 2;
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x + dx, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x + dx, 10, 0));
        app.run("wait 600");
    }

    @Test
    public void aReleasedDragSnapsToTheNearerEdge() throws Exception {
        EllanixTopView button = app.floatingButton();
        int edge = button.dip2px(button.getContext(), 20);
        int screen = button.getResources().getDisplayMetrics().widthPixels;
        // A 30 px drag stays in the left half and snaps to edge, while a half-screen drag passes
        // the middle and snaps to the screen width minus the button width minus edge.
        drag(button, 30);
        assertEquals(edge, button.getWl().x);
        drag(button, screen / 2);
        assertEquals(screen - button.getWidth() - edge, button.getWl().x);
        assertSame(app.main(), app.top());
    }

    @Test
    public void easeInOutCubic() {
        EaseInOutCubicInterpolator interpolator = new EaseInOutCubicInterpolator();
        // Example: 4t³ at 0.25 gives 0.0625, and by symmetry 0.75 gives 1 - 0.0625 = 0.9375.
        assertEquals(0.0625f, interpolator.getInterpolation(0.25f), 1e-6f);
        assertEquals(0.9375f, interpolator.getInterpolation(0.75f), 1e-6f);
    }
}
