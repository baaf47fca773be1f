/*
 * Shows a full-width alert with a success or error icon and either a title on its own or a
 * description with the title underneath as a link line. The constructors only copy the message
 * fields and set window flags. onCreate then builds the views, fills them, and starts an optional
 * auto-close timer. The timer thread and the description click never dismiss directly: they post
 * HIDE_THIS or LOAD_URL to the handler, which dismisses on the handler's thread, and LOAD_URL also
 * opens the stored URL in the message detail screen.
 */
package com.ellanix.sdk.components;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellanix.sdk.R;
import com.ellanix.sdk.api.EllanixSDK;
import com.ellanix.sdk.entity.EllanixAlertMessage;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class EllanixAlertDialog extends Dialog {

    private final EllanixAlertDialogType type;
    /**
     * Delay in milliseconds before the dialog closes itself; null means it stays until closed. It
     * is read only in onCreate, so it must be set before the first show.
     */
    private Integer closeTime;
    private TimerTask closeTask;
    private Timer closeTimer;
    private String title = null;
    private String desc = null;
    private String url = null;

    private final Context mContext;
    /**
     * These two fields are written by the description click just before LOAD_URL is posted, and
     * the handler reads them when it handles that message.
     */
    private Context loadContext;
    private String loadUrl;

    private ImageView gf_alert_title_img;
    private TextView gf_alert_title_text;
    private TextView gf_alert_desc_text;
    private TextView gf_alert_desc_link;
    private ImageView gf_alert_close;

    private View gf_alert_desc_link_bottom;
    private RelativeLayout gf_alert_desc_rl;
    private RelativeLayout gf_alert_top_rl;

    private static final int HIDE_THIS = 1;
    private static final int LOAD_URL = 2;

    /**
     * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
     * that builds the dialog, and timer messages are handled on that thread.
     */
    private final EllanixAlertDialog.ListenersHandler handler = new EllanixAlertDialog.ListenersHandler(this);

    private final class ListenersHandler extends Handler {
        private final WeakReference<Dialog> mDialog;

        public ListenersHandler(Dialog dialog) {
            mDialog = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            // The isShowing check makes a late timer message harmless after the user has already
            // closed the dialog.
            if (msg.what == HIDE_THIS) {
                if (mDialog.get().isShowing()) {
                    mDialog.get().dismiss();
                }
            } else if (msg.what == LOAD_URL) {
                if (mDialog.get().isShowing()) {
                    mDialog.get().dismiss();
                }
                EllanixSDK.showMessageDetailActivity(EllanixAlertDialog.this.loadContext, EllanixAlertDialog.this.loadUrl);
            }
        }
    }

    public EllanixAlertDialog(Context context, EllanixAlertMessage alertMessage) {
        super(context, R.style.gf_alert_view);
        this.mContext = context;
        this.type = alertMessage.type;
        this.title = alertMessage.title;
        this.desc = alertMessage.desc;
        this.closeTime = alertMessage.closeTime;
        this.url = alertMessage.url;

        // A non-focusable window takes no key focus, and touches outside it go to the window
        // behind.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        );
        setCanceledOnTouchOutside(true);
    }

    /**
     * Builds a SUCCESS alert with only a title: desc and url stay null, so only the title text
     * shows and tapping the description area does nothing. It has no auto-close unless
     * setCloeTimer is called.
     */
    public EllanixAlertDialog(Context context, String title) {
        super(context, R.style.gf_alert_view);
        this.mContext = context;
        this.type = EllanixAlertDialogType.SUCCESS;
        this.title = title;

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        );
        setCanceledOnTouchOutside(true);
    }

    public void setCloeTimer(int time) {
        this.closeTime = time;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
        setCanceledOnTouchOutside(false);
        setCancelable(true);
        initTimer();
    }

    /**
     * Schedules a single task; with closeTime 3000, HIDE_THIS is posted after 3 seconds, and the
     * task then cancels its own Timer so the timer thread ends.
     */
    private void initTimer() {
        if (closeTime == null) {
            return;
        }
        closeTimer = new Timer();
        closeTask = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(HIDE_THIS);
                closeTimer.cancel();
            }
        };
        closeTimer.schedule(closeTask, closeTime);
    }

    private void initView() {
        setContentView(R.layout.gf_component_alert);
        //1.获取界面上的组件
        gf_alert_close = findViewById(R.id.gf_alert_close);
        gf_alert_desc_rl = findViewById(R.id.gf_alert_desc_rl);
        gf_alert_title_img = findViewById(R.id.gf_alert_title_img);
        gf_alert_title_text = findViewById(R.id.gf_alert_title_text);
        gf_alert_desc_text = findViewById(R.id.gf_alert_desc_text);
        gf_alert_desc_link = findViewById(R.id.gf_alert_desc_link);

        gf_alert_desc_link_bottom = findViewById(R.id.gf_alert_desc_link_bottom);

        Window dialogWindow = getWindow();
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);//消除边距
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;   //宽度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;  //高度，根据内部组件自动实现高度
        dialogWindow.setAttributes(lp);

        initDialog();

        gf_alert_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Acts only when a non-empty url exists. It stores the context and url and posts LOAD_URL
        // rather than dismissing here.
        gf_alert_desc_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (url != null && !url.equals("")) {
                    loadContext = mContext;
                    loadUrl = url;
                    handler.sendEmptyMessage(LOAD_URL);
                }
            }
        });
    }

    /**
     * Both enum values are handled, so the icon is always set from the type.
     */
    private void initDialog() {
        //初始化 alert
        switch (type) {
            case SUCCESS:
                gf_alert_title_img.setImageResource(R.mipmap.gf_alert_img_success);
                break;
            case ERROR:
                gf_alert_title_img.setImageResource(R.mipmap.gf_alert_img_error);
                break;
        }
        // With a description, the title moves into the link view, and the underline view shows
        // only when there is a url to open; without a description, the title text alone is shown.
        if (desc != null) {
            gf_alert_desc_text.setVisibility(View.VISIBLE);
            gf_alert_desc_link.setVisibility(View.VISIBLE);
            if (url != null && !url.equals("")) {
                gf_alert_desc_link_bottom.setVisibility(View.VISIBLE);
            } else {
                gf_alert_desc_link_bottom.setVisibility(View.GONE);
            }
            gf_alert_title_text.setVisibility(View.GONE);
            gf_alert_desc_text.setText(desc);
            gf_alert_desc_link.setText(title);
        } else {
            gf_alert_desc_text.setVisibility(View.GONE);
            gf_alert_desc_link.setVisibility(View.GONE);
            gf_alert_desc_link_bottom.setVisibility(View.GONE);
            gf_alert_title_text.setVisibility(View.VISIBLE);
            gf_alert_title_text.setText(title);
        }
    }

    private void initData() {

    }

    public enum EllanixAlertDialogType {ERROR, SUCCESS}

}
