/*
 * Plain data holder describing an alert for EllanixAlertDialog: its kind, title, optional
 * description, an optional close time and a url. Constructors that take no type default it to
 * SUCCESS, and any argument that is not passed stays null.
 */
package com.ellanix.sdk.entity;

import com.ellanix.sdk.components.EllanixAlertDialog;

public class EllanixAlertMessage {
    public EllanixAlertDialog.EllanixAlertDialogType type;
    public String title;
    public String desc;
    /**
     * A boxed Integer, so null means no close time was given.
     */
    public Integer closeTime;
    /**
     * No constructor sets url; it is only filled by assigning the public field directly.
     */
    public String url;

    public EllanixAlertMessage(EllanixAlertDialog.EllanixAlertDialogType type, String title, String desc, Integer closeTime) {
        this.type = type;
        this.title = title;
        this.desc = desc;
        this.closeTime = closeTime;
    }

    public EllanixAlertMessage(EllanixAlertDialog.EllanixAlertDialogType type, String title, String desc) {
        this.type = type;
        this.title = title;
        this.desc = desc;
    }

    public EllanixAlertMessage(String title, String desc, Integer closeTime) {
        this.type = EllanixAlertDialog.EllanixAlertDialogType.SUCCESS;
        this.title = title;
        this.desc = desc;
        this.closeTime = closeTime;
    }

    public EllanixAlertMessage(String title, Integer closeTime) {
        this.type = EllanixAlertDialog.EllanixAlertDialogType.SUCCESS;
        this.title = title;
        this.closeTime = closeTime;
    }

    public EllanixAlertMessage(String title) {
        this.type = EllanixAlertDialog.EllanixAlertDialogType.SUCCESS;
        this.title = title;
    }
}
