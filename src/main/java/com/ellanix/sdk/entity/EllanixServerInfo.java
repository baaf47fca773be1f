/*
 * Immutable record of one server entry, with all five fields filled once from a JSON object in the
 * constructor.
 */
package com.ellanix.sdk.entity;

import org.json.JSONObject;

/**
 * 服务器信息
 */
public class EllanixServerInfo {
    private final String serverId;// 服务器id
    private final String serverName;// 服务器名称
    private final String serverNickname; //服务器昵称
    private final String ip;// IP
    private final String port;// 端口

    /**
     * optString turns a missing key into an empty string instead of throwing, and keeps the port
     * as text even when the JSON holds a number.
     */
    public EllanixServerInfo(JSONObject jsonObject) {
        this.serverId = jsonObject.optString("serverId");
        this.serverName = jsonObject.optString("serverName");
        this.serverNickname = jsonObject.optString("serverNickname");
        this.ip = jsonObject.optString("ip");
        this.port = jsonObject.optString("port");
    }
}
