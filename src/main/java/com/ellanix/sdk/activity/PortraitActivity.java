/*
 * Portrait page host: supplies the portrait layout and the default close animations to the shared
 * WebView page.
 */
package com.ellanix.sdk.activity;

import com.ellanix.sdk.R;

/**
 * 竖屏
 */
public class PortraitActivity extends BaseActivity {
	// 关闭界面
	@Override
	public void finishTransition() {
		overridePendingTransition(R.anim.gf_entry, R.anim.gf_exit);
	}

	@Override
	public int getContentView() {
		// This layout must contain every view ID that BaseActivity.initView binds.
		return R.layout.gf_activity_main;
	}
}
