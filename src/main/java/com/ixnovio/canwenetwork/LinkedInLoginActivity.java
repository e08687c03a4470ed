/*
 * Shows a LinkedIn sign-in page inside a WebView and keeps the user informed with animated
 * banners. onCreate loads the register URL through a SocialWebViewClient built with this activity.
 * The error-banner click and the connectivity callback both ask that same client to retry a failed
 * load. The back key walks the WebView history first and leaves the screen only when there is
 * none, logging the cancel. Each start and stop opens and closes a Flurry session.
 */
package com.ixnovio.canwenetwork;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.ixnovio.canwenetwork.banners.IBannerAnimationManager;
import com.ixnovio.canwenetwork.banners.impl.BannerAnimationManager;
import com.ixnovio.canwenetwork.login.SocialWebViewClient;
import com.ixnovio.canwenetwork.utils.AnalyticsUtil;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.canwenetwork.utils.NetworkUtil;
import com.ixnovio.insights.Insights;
import com.flurry.android.FlurryAgent;

public class LinkedInLoginActivity extends AbstractBaseActivity {

	private WebView mWebView;

	/**
	 * Loaded once in onCreate; nothing in this class changes it afterwards.
	 */
	private String mUrl = NetworkUtil.REGISTER_LINKEDIN_URL;
	
	public static String CANCEL_URL = "canwenetwork.com";
	
	private SocialWebViewClient mWebViewClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// All setup shares one try, so a failure at any step leaves the later fields unset and is
		// only logged.
		try {
			setContentView(R.layout.activity_li_login);
			
			mWebView = (WebView) findViewById(R.id.web_view);
			
			// Runs before loadUrl so the first page already goes through the custom client and has
			// JavaScript enabled.
			setUpWebView();
			
			Logger.debug("loading " + mUrl);
			mWebView.loadUrl(mUrl);
			
			Insights.startSession("CANWE_NETWORK", null, 20, this);
			Insights.addEvent("Page View - LinkedIn Webview");
			
			// The cast applies to the dimension before negation, so a toolbar height of 56.7 px
			// becomes 56 and then -56, the offset passed in.
			mBannerManager = new BannerAnimationManager(
					findViewById(R.id.info_banner),
					findViewById(R.id.warning_banner),
					findViewById(R.id.error_banner),
					findViewById(R.id.no_internet_banner),
					(int) getResources().getDimension(R.dimen.toolbar_height) * -1,
					0);
		} catch (Exception e) {
			Logger.error("LinkedInLoginActivity_onCreate", e);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, AnalyticsUtil.FLURRY_API_KEY);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onErrorBannerClick(View v) {
		try {
			// Clears the error and info banners, then hands the retry to the web client.
			mBannerManager.toggleView(IBannerAnimationManager.eType.ERROR, false);
			mBannerManager.toggleView(IBannerAnimationManager.eType.INFO, false);

			mWebViewClient.retryFailedUrl();
		} catch (Exception e) {
			Logger.error("onErrorBannerClick", e);
		}
	}

	@Override
	public void onReceivedInternets() {
		try {
			Logger.debug("onReceivedInternets");

			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			
			// Acts only when there is an active network that reports connected; null network info
			// means no connection, and then nothing changes.
			if (connectivityManager.getActiveNetworkInfo() != null
					&& connectivityManager.getActiveNetworkInfo()
							.isConnected()) {
				mBannerManager.toggleView(IBannerAnimationManager.eType.NO_INTERNET, false);
				mBannerManager.toggleView(IBannerAnimationManager.eType.INFO, true);

				// The receiver is dropped once a connection is seen, and the shared flag is
				// cleared with it so it records that the receiver is no longer registered.
				unregisterReceiver(mConnectivityReceiver);
				mConnectivityReceiverRegistered = false;
				
				mWebViewClient.retryFailedUrl();
			}
		} catch (Exception e) {
			Logger.error("", e);
		}
	}

	private void setUpWebView() {
		try {
			mWebViewClient = new SocialWebViewClient(this);
			
			mWebView.setWebViewClient(mWebViewClient);
			// JavaScript is turned on for the loaded pages, while the WebView is told not to save
			// typed passwords.
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setSavePassword(false);
		} catch (Exception e) {
			Logger.error("setUpWebViews", e);
		}
	}

	@Override
	public void onBackPressed() {
		// Back first steps through the WebView's page history, showing the info banner while the
		// previous page loads; only with no history does it log the cancel and let the base class
		// handle back.
		if (mWebView.canGoBack()) {
			mBannerManager.toggleView(IBannerAnimationManager.eType.INFO, true);
			mWebView.goBack();
		} else {
			Insights.addEvent("LinkedIn Login Screen Cancelled", new String[]{"button"}, new String[]{"Back"});
			super.onBackPressed();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Home is only logged; the key is still passed to the base class, which decides the return
		// value.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Insights.addEvent("LinkedIn Login Screen Cancelled", new String[]{"button"}, new String[]{"Home"});
		}
		
		return super.onKeyDown(keyCode, event);
	}

}
