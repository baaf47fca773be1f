/*
 * Holds alert messages in one shared FIFO queue and shows them as dialogs one at a time.
 * setAndShow adds a message and then calls getAndShow. getAndShow takes the next message only when
 * no dialog is held and the SDK show flag is true. When a dialog is dismissed, its listener clears
 * the held dialog and pulls the next message, so queued messages show in a chain until the queue
 * is empty.
 */
package com.ellanix.sdk.helper;

import android.content.Context;
import android.content.DialogInterface;

import com.ellanix.sdk.api.EllanixSDK;
import com.ellanix.sdk.components.EllanixAlertDialog;
import com.ellanix.sdk.entity.EllanixAlertMessage;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@Deprecated
public class EllanixMessageDialogQueue {

    /**
     * A LinkedBlockingQueue built with no capacity argument is bounded only by Integer.MAX_VALUE,
     * so in practice offer returns false only when the queue is full.
     */
    private BlockingQueue<EllanixAlertMessage> queue;
    private static EllanixMessageDialogQueue messageQueue = null;
    /**
     * Non-null while a dialog from this queue is on screen; getAndShow uses this as its guard
     * against stacking a second dialog.
     */
    private EllanixAlertDialog dialog;

    private EllanixMessageDialogQueue() {
        queue = new LinkedBlockingQueue<EllanixAlertMessage>();
    }

    /**
     * Created on first call, and every later call returns that same object, so all callers share
     * the queue and the current dialog.
     */
    public static EllanixMessageDialogQueue getInstance() {
        if (messageQueue == null) {
            messageQueue = new EllanixMessageDialogQueue();
        }

        return messageQueue;
    }

    /**
     * Returns null without taking anything while EllanixSDK.ellanixSDKShow is false, so messages stay
     * queued for a later call.
     */
    private EllanixAlertMessage get() {
        if (EllanixSDK.ellanixSDKShow) {
            return queue.poll();
        }

        return null;
    }

    /**
     * offer adds at the tail without blocking; a null message makes LinkedBlockingQueue throw
     * NullPointerException.
     */
    public boolean set(EllanixAlertMessage message) {
        return queue.offer(message);
    }

    public void setAndShow(Context context, EllanixAlertMessage message) {
        if (set(message)) {
            getAndShow(context);
        }
    }

    public void getAndShow(Context context) {
        // If a dialog is already showing, the message stays queued and is shown later by the
        // dismiss listener.
        if (dialog == null) {
            EllanixAlertMessage message = get();
            if (message != null) {
                showAlertDialog(context, message);
            }
        }
    }

    /**
     * Called directly, this skips the queue and replaces the held dialog without checking it.
     */
    public void showAlertDialog(final Context context, EllanixAlertMessage message) {
        dialog = new EllanixAlertDialog(context, message);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The field must be cleared first, or the guard in getAndShow would block the next
                // message.
                EllanixMessageDialogQueue.this.dialog = null;
                // The context captured from the showing call is reused to show the next queued
                // message.
                getInstance().getAndShow(context);
            }
        });

        dialog.show();
    }

    public void closeDialog() {
        // Dismissing fires the listener above, so closing one dialog brings up the next queued
        // message rather than clearing the queue.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

}
