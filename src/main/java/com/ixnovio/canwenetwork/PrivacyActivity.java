/*
 * Builds a heading screen without the loading banner, puts the privacy layout under its header and
 * loads the policy address from string resources into the web view; failures are only logged.
 */
package com.ixnovio.canwenetwork;

import android.os.Bundle;
import android.webkit.WebView;

import com.ixnovio.canwenetwork.utils.Logger;

/**
 * Shows the privacy policy, opened from the settings screen.
 */
public class PrivacyActivity extends AbstractHeadingActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			mShowLoadingBanner = false;
			setMainContent(R.layout.privacy);
			setHeader(getResources().getString(R.string.header_privacy));

			((WebView) findViewById(R.id.web_view)).loadUrl(getResources().getString(R.string.privacy_policy_url));
		} catch (Exception e) {
			Logger.error("", e);
		}
	}
}
