/*
 * Shared string keys: account and token names for local storage, plus Intent extra names that tell
 * the web page activity what to load.
 */
package com.ellanix.sdk;

public class EllanixSDKContent {

	/**
	 * Keys passed to EllanixLocalSaveUtil by BaseActivity and its page bridge to store and read
	 * the saved account and tokens.
	 */
	public static final String ACCOUNT = "account";
	public static final String ACCESS_TOKEN = "accessToken";
	public static final String REFRESH_TOKEN = "refreshToken";

	// 打开对应webview页面的key值
	public static final String URL_KEY = "urlKey";
	// 需要直接加载的地址
	public static final String URL_PAGE = "urlPage";
	// 传递给对应页面的URL参数
	public static final String URL_PARAMS = "urlParams";

}
