/*
 * Host-supplied listener that receives SDK events as key and message strings.
 */
package com.ellanix.sdk.api;

public abstract class EllanixSDKListener {
    public abstract void callback(String key, String msg);
}
