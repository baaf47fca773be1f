/*
 * Logging helpers under one tag. d discards its message, while rd and re always write at debug and
 * error level.
 */
package com.ellanix.sdk;

import android.util.Log;

public class WLOG {
    public static final String TAG = "ellanixLog";

    /**
     * re and e write the same error-level entry; the "" + prefix turns a null argument into the
     * text "null".
     */
    public static void re(String string) {
        Log.e(TAG, "" + string);
    }

    public static void d(String string) {
    }

    public static void rd(String string) {
        Log.d(TAG, "" + string);
    }

    public static void e(String string) {
        Log.e(TAG, "" + string);
    }

}
