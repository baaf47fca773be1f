/*
 * Holds one request's HTTP status code and body text, filled by EllanixWebClient.
 */
package com.ellanix.sdk.common;

/**
 * Web服务器返回的数据
 */
class EllanixHttpResponse {
    public int code;
    public String body;
    public byte[] bytes;
}
