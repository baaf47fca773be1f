/*
 * Deprecated holder for a login result, filled either from a JSON object or through setters on an
 * empty instance. The JSON constructor reads the connection and server fields and, when present, a
 * nested default server. state and message are never read from JSON and are only set through their
 * setters.
 */
package com.ellanix.sdk.entity;

import com.ellanix.sdk.WLOG;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 *登录对象
 */
@Deprecated
public class EllanixLoginInfo {

    private EllanixLoginInfoState state; //登入状态
    private String uuid;
    private String message; //登入内容
    private String ip;// IP
    private String port;// 端口
    private String serverName;// 服务器名称
    private String rulerId;
    private String serverId;// 服务器id
    private EllanixServerInfo defaultServer;// 默认进入的服务器信息
    private String gameToken;
    private String serverNickname; //服务器昵称

    public EllanixLoginInfoState getState() {
        return state;
    }

    public void setState(EllanixLoginInfoState state) {
        this.state = state;
    }

    public String getMessage() {
        return message;
    }

    /**
     * optString turns absent keys into empty strings rather than null, so these string fields are
     * non-null after this constructor.
     */
    public EllanixLoginInfo(JSONObject jsonObject){
        this.uuid = jsonObject.optString("uuid");
        this.gameToken = jsonObject.optString("gameToken");
        this.ip = jsonObject.optString("ip");
        this.port = jsonObject.optString("port");
        this.serverName = jsonObject.optString("serverName");
        this.rulerId = jsonObject.optString("rulerId");
        this.serverId = jsonObject.optString("serverId");
        this.serverNickname = jsonObject.optString("serverNickname");
        // has() is also true for a JSON null value. In that case, or when the value is not an
        // object, getJSONObject throws, the exception is only printed, and defaultServer stays
        // null.
        if (jsonObject.has("defaultServer")){
            try {
                JSONObject jsonserver = jsonObject.getJSONObject("defaultServer");
                EllanixServerInfo server = new EllanixServerInfo(jsonserver);
                this.defaultServer = server;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getGameToken() {
        return gameToken;
    }

    public void setGameToken(String gameToken) {
        this.gameToken = gameToken;
    }



    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getRulerId() {
        return rulerId;
    }

    public void setRulerId(String rulerId) {
        this.rulerId = rulerId;
    }


    public String getServerNickname() {
        return serverNickname;
    }

    public void setServerNickname(String serverNickname) {
        this.serverNickname = serverNickname;
    }

    /**
     * Every message is written to the error log through WLOG.e before it is stored, whatever the
     * current state.
     */
    public void setMessage(String message) {
        WLOG.e(message);
        this.message = message;
    }

    /**
     * Leaves every field null, for callers that fill the object through setters.
     */
    public EllanixLoginInfo() {
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public EllanixServerInfo getDefaultServer() {
        return defaultServer;
    }

    public void setDefaultServer(EllanixServerInfo defaultServer) {
        this.defaultServer = defaultServer;
    }

    /**
     * 数据登入状态
     */
    public enum EllanixLoginInfoState {
        LOGIN, //调用登入
        ACTIVE, //调用激活
        SUCCESS, //登入成功
        ERROR //登入错误
    }


}
