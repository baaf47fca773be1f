/*
 * Holds an HTTP status code together with the response parsed into type T, both readable as public
 * fields.
 */
package com.ellanix.sdk.common;

/**
 * HTTP状态码及解析后的结果
 */
public class EllanixHttpResult<T> {
    public int code;
    public T result;

    public void setCode(int code) {
        this.code = code;
    }

    public void setResult(T result) {
        this.result = result;
    }
}
