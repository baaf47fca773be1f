/*
 * Plain holder for the server's business reply: a numeric code, a JSON object payload and a
 * message, each set and read through its own accessor.
 */
package com.ellanix.sdk.entity;

import org.json.JSONObject;

/**
 * 服务器返回的业务数据: code, data, msg
 */
public class EllanixResponse {
    private int code;
    private JSONObject data;
    private String message;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
