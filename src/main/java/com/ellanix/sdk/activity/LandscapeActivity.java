/*
 * Landscape page host: supplies the landscape layout and the landscape close animations to the
 * shared WebView page.
 */
package com.ellanix.sdk.activity;

import com.ellanix.sdk.R;

/**
 * 横屏
 */
public class LandscapeActivity extends BaseActivity {

	@Override
	public void finishTransition() {
		// Called by BaseActivity.finish right after super.finish.
		overridePendingTransition(R.anim.gf_entry_landscape, R.anim.gf_exit_landscape);
	}

	@Override
	public int getContentView() {
		return R.layout.gf_activity_main_landscape;
	}
}
