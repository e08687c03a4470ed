/*
 * Drives the WebView used for social login. Reaching the callback URL hides the page and shows an
 * info banner. A load failure shows an error or no-internet banner, and the LinkedIn cancel URL
 * closes the activity. When a callback page finishes with no recorded failure, it saves the server
 * cookie and finishes with RESULT_OK. A failed URL is kept until retryFailedUrl reloads it, and
 * while it is kept, finished pages stay hidden.
 */
package com.ixnovio.canwenetwork.login;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixnovio.canwenetwork.AbstractBaseActivity;
import com.ixnovio.canwenetwork.LinkedInLoginActivity;
import com.ixnovio.canwenetwork.banners.IBannerAnimationManager;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.canwenetwork.utils.NetworkUtil;
import com.ixnovio.canwenetwork.utils.SharedPrefsManager;

public class SocialWebViewClient extends WebViewClient {
	private String mFailedUrl;
	private WebView mWebView;
	private AbstractBaseActivity mActivity;

	public SocialWebViewClient(AbstractBaseActivity activity) {
		mActivity = activity;
		// Cookies must be accepted so the server's cookie can be read once the callback page
		// finishes.
		CookieManager.getInstance().setAcceptCookie(true);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Logger.debug("shouldOverrideUrlLoading: " + url);
		if (url.startsWith(NetworkUtil.SOCIAL_CALLBACK)) {
			view.setVisibility(View.GONE);
			mActivity.mBannerManager.toggleView(IBannerAnimationManager.eType.INFO, true);
		}
		// Returning false lets the WebView load every URL itself, callback included, so
		// onPageFinished still sees the callback.
		return false;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		try {
			mWebView = view;
			mFailedUrl = failingUrl;
			Logger.debug("onReceivedError: " + failingUrl);
			mWebView.setVisibility(View.INVISIBLE);
			ConnectivityManager conMan = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
			// With a connected network the failure shows as a general error; otherwise the
			// activity is asked to watch for connectivity.
			if (conMan.getActiveNetworkInfo() != null && conMan.getActiveNetworkInfo().isConnected()) {
				mActivity.mBannerManager.toggleView(IBannerAnimationManager.eType.ERROR, true);
			} else {
				mActivity.mBannerManager.toggleView(IBannerAnimationManager.eType.NO_INTERNET, true);
				mActivity.registerConnectivityReceiver();
			}
		} catch (Exception e) {
			Logger.error("onReceivedError", e);
		}

	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		try {
			Logger.debug("onPageStarted: " + url);
			if (url.contains(LinkedInLoginActivity.CANCEL_URL)) {
				mActivity.finish(); // go back on page started if it's the
				// linkedin cancel url
			}
		} catch (Exception e) {
			Logger.error("onPageStarted", e);
		}

	}

	@Override
	public void onPageFinished(WebView view, String url) {
		try {
			super.onPageFinished(view, url);
			Logger.debug("onPageFinished: " + url);
			// The page stays hidden while a failure is recorded, and on the callback page, which
			// shouldOverrideUrlLoading already hid.
			if (mFailedUrl == null && !url.startsWith(NetworkUtil.SOCIAL_CALLBACK)) {
				Logger.debug("mFailedUrl: " + mFailedUrl);
				view.setVisibility(View.VISIBLE);
			}
			mActivity.mBannerManager.toggleView(IBannerAnimationManager.eType.INFO, false);
			Uri parsedLocation = Uri.parse(url);
			// let longer linkedin auth pages scroll by overriding the html overflow style
			if (isLinkedinAuthPage(parsedLocation)) {
				view.loadUrl("javascript:void(document.getElementsByTagName('html')[0].style.overflow = 'auto')");
			}
			// A callback page that failed to load is no login: it stays for retryFailedUrl.
			if (mFailedUrl == null && url.startsWith(NetworkUtil.SOCIAL_CALLBACK)) { // login done: store the server cookie and return
				// CookieManager returns null when it holds no cookie for the server URL.
				String cookie = CookieManager.getInstance().getCookie(NetworkUtil.SERVER_URL.toString());
				Logger.debug("server cookie received");
				new SharedPrefsManager(mActivity).saveCookie(cookie);
				mActivity.setResult(Activity.RESULT_OK);
				mActivity.finish();
			}
		} catch (Exception e) {
			Logger.error("onPageFinished", e);
		}
	}

	private boolean isLinkedinAuthPage(Uri parsedLocation) {
		// The host check ignores case but the path check does not; a URL with no host, such as
		// about:blank, throws here and onPageFinished's catch logs it.
		return parsedLocation.getHost().toLowerCase().contains("linkedin.com") && parsedLocation.getPath().contains("authorize");
	}

	public void retryFailedUrl() {
		Logger.debug("retryFailedUrl: " + mFailedUrl);
		// Relies on onReceivedError having set mWebView; clearing mFailedUrl lets the next
		// finished page become visible again.
		mWebView.loadUrl(mFailedUrl);
		mFailedUrl = null;
	}

}
