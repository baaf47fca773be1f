/*
 * Makes one Activity full screen in two phases. openFullScreenModel changes window features and
 * flags before the content view exists. controlView hides the status and navigation bars after the
 * content view is set. getStatusBarHeight stands apart and only reads the platform dimension.
 */
package com.example.tmld_bjjf;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 全屏及刘海屏适配
 */
public class DisplayCutoutDemo {
    private final Activity activity;

    public DisplayCutoutDemo(Activity activity) {
        this.activity = activity;
    }

    /**
     * 全屏, API 28+ 允许内容延伸到刘海区域; 需在setContentView之前调用
     */
    public void openFullScreenModel() {
        // requestWindowFeature throws once content has been added, which is why this method must
        // run before setContentView.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = activity.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The cutout mode field exists only from API 28, so older versions get the fullscreen flag
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = window.getAttributes();
            // SHORT_EDGES lets content draw into the cutout area along the short edges of the
            // screen.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }
    }

    /**
     * 隐藏系统栏; 在setContentView之后调用
     */
    public void controlView() {
        View decorView = activity.getWindow().getDecorView();
        // IMMERSIVE_STICKY lets a swipe show the bars for a moment, after which they hide again
        // without clearing these flags.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * 状态栏高度(像素)
     */
    public int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when no such resource exists, and the height is then reported as
        // 0.
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }
}
