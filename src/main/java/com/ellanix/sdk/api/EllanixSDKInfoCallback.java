/*
 * Host-supplied callback that returns a string for a key and parameters.
 */
package com.ellanix.sdk.api;

public abstract class EllanixSDKInfoCallback {
    public abstract String getInfo(String key, String params);
}
