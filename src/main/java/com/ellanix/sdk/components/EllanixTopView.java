/*
 * Floating overlay button that is added to an activity's window through its WindowManager, can be
 * dragged and tapped, and tucks itself partly past the nearest side edge after a period of no use.
 * Touches reach DragTouchListener through onInterceptTouchEvent: moves shift the window's
 * LayoutParams offset, and release either counts as a tap or snaps the view to the nearest edge. A
 * Timer polls a shared deadline, doTime, every 500 ms; once it passes, the timer posts a message
 * to a Handler, so the edge-hiding slide runs on the handler's thread. clickState records whether
 * the view is tucked away (HIDE) or resting inside the edge (SHOW), and it decides what a tap
 * does.
 */
package com.ellanix.sdk.components;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ellanix.sdk.R;
import com.ellanix.sdk.api.EllanixSDK;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class EllanixTopView extends RelativeLayout {
    private Context context;
    private ImageView gf_iv_image;
    private int rootHeight;
    private int rootWidth;
    private int hideSize;
    /**
     * Width in dp that stays past the screen edge when the view is tucked away; it is converted to
     * hideSize in pixels.
     */
    private final int hide = 20;
    /**
     * Gap in dp between the screen edge and the view when it rests in the SHOW state.
     */
    private final int showPadding = 20;
    /**
     * Tap tolerance in dp: a gesture whose total movement stays inside this box on both axes
     * counts as a click.
     */
    private final int clickScope = 2;
    /**
     * Base slide duration in ms; hideView scales it by the distance to travel, and moveOut uses it
     * unscaled.
     */
    private final int durationSpeed = 500;
    private final static int HIDE_THIS = 1;
    private EllanixViewStatus clickState = EllanixViewStatus.SHOW;
    /**
     * Deadline in epoch ms for auto-hide. It is read by the timer thread and written by addTime,
     * always under this view's monitor.
     */
    private Long doTime = null;

    public static EllanixTopView addTopView(Activity activity) {
        return addTopView(activity, null);
    }

    /**
     * Gravity, x and y of a caller's params are kept, but type, flags, size and format are always
     * overwritten. With LEFT gravity, wl.x is the offset from the left screen edge, which the drag
     * and slide code changes.
     */
    public static EllanixTopView addTopView(Activity activity, WindowManager.LayoutParams layoutParams) {
        EllanixTopView topView = new EllanixTopView(activity);
        if (layoutParams == null) {
            layoutParams = new WindowManager.LayoutParams();

            layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        }
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen edge, which the negative x
        // of the tucked state relies on. FLAG_NOT_FOCUSABLE keeps key focus with the activity.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.format = PixelFormat.RGBA_8888;
        activity.getWindowManager().addView(topView, layoutParams);
        // Drag and slide code read wl and wm directly, so both must be set as done here after
        // addView.
        topView.setWL(layoutParams);
        topView.setWM(activity.getWindowManager());
        return topView;
    }

    public void setWL(WindowManager.LayoutParams wl) {
        this.wl = wl;
    }

    public void setWM(WindowManager wm) {
        this.wm = wm;
    }

    public WindowManager.LayoutParams getWl() {
        return this.wl;
    }

    public WindowManager getWM() {
        return this.wm;
    }

    WindowManager.LayoutParams wl;
    WindowManager wm;

    public EllanixTopView(Context context) {
        super(context);
        initView(context);
    }

    public EllanixTopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.gf_component_top_view, this);
        gf_iv_image = findViewById(R.id.gf_iv_image);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Screen size is taken once, at construction, and is used as the bounds for edge snapping.
        rootHeight = dm.heightPixels;
        rootWidth = dm.widthPixels;
        hideSize = dip2px(context, hide);

        initClick();
        initDrag();
        // Starts the first auto-hide countdown, so an untouched view tucks away about 5 s after it
        // is created.
        initHide(5000);
    }

    private Timer hideTimer;
    private TimerTask hideTask;

    /**
     * Creates a polling timer only when none is running; otherwise it only extends the deadline
     * through addTime. Example: with 4 s left, initHide(3000) leaves doTime unchanged, while with
     * 1 s left it moves doTime to now + 3000.
     */
    private synchronized void initHide(long time) {
        if (hideTimer == null && hideTask == null) {
            hideTimer = new Timer();
            hideTask = new TimerTask() {
                @Override
                public void run() {
                    // Locks the same monitor as the synchronized methods, so a deadline extension
                    // cannot interleave with the check and the teardown.
                    synchronized (EllanixTopView.this) {
                        if (System.currentTimeMillis() >= doTime) {
                            handler.sendEmptyMessage(HIDE_THIS);
                            hideTimer.cancel();
                            hideTask.cancel();
                            // Nulling both fields lets the next initHide build a fresh timer,
                            // because a cancelled Timer cannot be rescheduled.
                            hideTimer = null;
                            hideTask = null;
                        }
                    }
                }
            };
            doTime = System.currentTimeMillis() + time;
            // Polls every 500 ms, so the hide fires up to about half a second after the deadline.
            hideTimer.schedule(hideTask, 500, 500);
        }
        addTime(time);
    }

    /**
     * Only ever extends the deadline, never shortens it. A null doTime is first set to now, so the
     * comparison below always extends it.
     */
    private synchronized void addTime(long time) {
        if (doTime == null) doTime = System.currentTimeMillis();
        //剩余时间不足时延长到所需时间
        if (doTime - System.currentTimeMillis() < time) {
            doTime = System.currentTimeMillis() + time;
        }
    }


    private final ListenersHandler handler = new ListenersHandler(this);

    /**
     * Posts from the Timer thread arrive here on the thread whose Looper the Handler was created
     * with, where touching the view and WindowManager is done.
     */
    private final class ListenersHandler extends Handler {
        private final WeakReference<EllanixTopView> mLayout;

        public ListenersHandler(EllanixTopView view) {
            mLayout = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HIDE_THIS) {
                // Passing hideSize as a positive padding slides the view that many pixels past the
                // nearest edge and sets clickState to HIDE.
                EllanixTopView.this.hideView(mLayout.get(), rootWidth, hideSize);
            }
        }
    }

    private void initClick() {
        // 点击由拖动监听处理，这里只让图片可点击
        gf_iv_image.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * A tap on a tucked-away view only brings it back inside the edge; only a tap in the SHOW
     * state opens the main activity.
     */
    private void click() {
        if (clickState == EllanixViewStatus.SHOW) {
            EllanixSDK.showMainActivity(context);
        } else {
            moveOut(EllanixTopView.this, rootWidth);
        }
    }

    private void initDrag() {
        touch = new DragTouchListener(this);
    }

    private DragTouchListener touch;

    /**
     * Not registered as an Android listener: onInterceptTouchEvent feeds it each event by hand,
     * and its return value is ignored.
     */
    private static class DragTouchListener {

        public DragTouchListener(EllanixTopView dragView) {
            this.dragView = dragView;
        }

        private EllanixTopView dragView;
        public int lastX;
        public int lastY;
        public int startX;
        public int startY;

        public boolean onTouch(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    //获取相对屏幕的坐标，即以屏幕左上角为原点
                    lastX = (int) event.getRawX();
                    lastY = (int) event.getRawY();
                    startX = (int) event.getRawX();
                    startY = (int) event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Keeps at least 3 s on the auto-hide deadline while the user drags, so the
                    // view does not hide mid-drag.
                    dragView.addTime(3000);
                    int top = dragView.getTop();      //获取当前view相对于父view上边的距离
                    int left = dragView.getLeft();    //获取当前view相对于父view左边的距离
                    int bottom = dragView.getBottom();
                    int right = dragView.getRight();
                    //移动的距离
                    int dx = (int) (event.getRawX() - lastX);
                    int dy = (int) (event.getRawY() - lastY);
                    //限制各边的范围
                    if (top < 0) bottom = dragView.getHeight();
                    if (bottom > dragView.rootHeight) {
                        bottom = dragView.rootHeight;
                        top = dragView.rootHeight - dragView.getHeight();
                    }
                    if (left < -dragView.hideSize) {
                        left = -dragView.hideSize;
                        right = dragView.getWidth() - dragView.hideSize;
                    }
                    if (right > dragView.rootWidth + dragView.hideSize) {
                        right = dragView.rootWidth + dragView.hideSize;
                        left = dragView.rootWidth + dragView.hideSize - dragView.getWidth();
                    }

                    dragView.wl.x += dx;
                    dragView.wl.y += dy;
                    dragView.wm.updateViewLayout(dragView,dragView.wl);

                    lastX = (int) event.getRawX();
                    lastY = (int) event.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    // Restarts or extends the countdown, so the view hides about 3 s after release
                    // unless more time is already left.
                    dragView.initHide(3000);
                    int endx = (int) (event.getRawX() - startX);
                    int endy = (int) (event.getRawY() - startY);
                    // Example: at a density of 3, dip2px(2) gives 6, so a gesture that ends within
                    // 5 px of its start on both axes counts as a click.
                    if (endx > -dragView.dip2px(dragView.context, dragView.clickScope) && endx < dragView.dip2px(dragView.context, dragView.clickScope) && endy > -dragView.dip2px(dragView.context, dragView.clickScope) && endy < dragView.dip2px(dragView.context, dragView.clickScope)) {
                        //抬起时如果移动的距离小于2则认为是点击事件，其它都为拖动事件
                        dragView.click();
                    } else {
                        // Negative padding rests the view showPadding dp inside the edge and
                        // marks it SHOW.
                        dragView.hideView(dragView, dragView.rootWidth, -dragView.dip2px(dragView.context, dragView.showPadding));
                    }
                    break;
            }
            return true;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Runs the drag logic for every event while still returning the default interception
        // result, so the child image keeps receiving its events.
        if (touch != null)
            touch.onTouch(ev);
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * 把该View 移动到屏幕左右边缘 间距padding
     *
     * @param hidden  隐藏该view
     * @param winX    宽度
     * @param padding 间距
     */
    private void hideView(EllanixTopView hidden, int winX, int padding) {
        // The sign of padding selects the mode: positive means tucked past the edge (HIDE), and
        // negative means resting inside it (SHOW).
        clickState = padding > 0 ? EllanixViewStatus.HIDE : EllanixViewStatus.SHOW;
        // Dividing line for choosing an edge. Example: winX 1080 and width 100 give 490, so a view
        // at x 200 goes left.
        int winCenterX = (winX - hidden.getWidth()) / 2;
        if (hidden.wl.x < winCenterX) {
            // Duration is proportional to the distance to the target. Example: x 200 and padding
            // 60 give 260 * 500 / 550 = 236 ms to reach x = -60.
            int realTime = (hidden.wl.x + padding) * durationSpeed / (winCenterX + padding); // 计算实际时间
            animSlide(hidden, hidden.wl.x, 0 - padding, realTime);
        } else {
            // Mirror of the left case, using the distance to the right target x = winX - width +
            // padding.
            int realTime = (winX + padding - hidden.wl.x - hidden.getWidth()) * durationSpeed / (winCenterX + padding); // 计算实际时间

            animSlide(hidden, hidden.wl.x, winX - hidden.getWidth() + padding, realTime);
        }
    }

    /**
     * 动画移动 水平 view从startPositionX到endPositionX
     *
     * @param view           要移动的view
     * @param startPositionX 开始x轴位置
     * @param endPositionX   结束x轴位置
     * @param duration       时间
     */
    private void animSlide(final EllanixTopView view, int startPositionX, int endPositionX, int duration) {
        ValueAnimator moveAnim = ValueAnimator.ofInt(startPositionX, endPositionX);
        moveAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int currX = (int) animation.getAnimatedValue();
                view.wl.x = currX;
                view.wm.updateViewLayout(view, view.wl);
            }
        });
        // A computed duration can be negative when the view is already past its target, so it is
        // clamped to 0 and the view jumps there at once.
        moveAnim.setDuration(duration < 0 ? 0 : duration);
        moveAnim.start();
    }

    /**
     * 收回该view
     *
     * @param out  view 控件
     * @param winX view最大屏幕宽度
     */
    private void moveOut(EllanixTopView out, int winX) {
        // The negative padding puts the target showPadding dp inside the nearest edge. Unlike
        // hideView, the slide always takes the full 500 ms.
        int padding = -dip2px(context, showPadding);
        int winCenterX = (winX - out.getWidth()) / 2;
        if (out.wl.x < winCenterX) {
            animSlide(out, out.wl.x, 0 - padding, durationSpeed);
        } else {
            animSlide(out, out.wl.x, winX - out.getWidth() + padding, durationSpeed);
        }
        // The state is set at once, before the animation finishes, so a tap during the slide
        // already counts as SHOW.
        clickState = EllanixViewStatus.SHOW;
    }

    public int dip2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel by adding 0.5 before truncating. Example: 2 dp at a density
        // of 2.625 gives 5.25 + 0.5, which becomes 5.
        return (int) (dipValue * scale + 0.5f);
    }

    private enum EllanixViewStatus {
        HIDE,
        SHOW
    }

}
