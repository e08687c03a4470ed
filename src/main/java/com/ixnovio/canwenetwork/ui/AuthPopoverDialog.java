/*
 * Builds the sign-on address from the server URL and a relative path, loads it in a
 * JavaScript-enabled web view, and follows page loads through a private WebViewClient. Progress
 * dialogs cover each stage. When a page under the social callback URL finishes loading, the
 * server's cookie is stored through SharedPrefsManager and the held request task is executed. The
 * dismiss button and the back key both broadcast CWNProgDialog.DISMISS_DIALOG, so progress dialogs
 * shown elsewhere close along with this one.
 */
package com.ixnovio.canwenetwork.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixnovio.canwenetwork.R;
import com.ixnovio.canwenetwork.network.impl.RequestSender;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.canwenetwork.utils.NetworkUtil;
import com.ixnovio.canwenetwork.utils.SharedPrefsManager;

/**
 * 
 * This dialog shows the social signon page in a popover. The cookie
 * is then captured from the popover and then the original request
 * is resent.
 *
 */
public class AuthPopoverDialog extends Dialog {

	private String mUrl;
	private WebView mWebView;
	private Context mContext;
	private RequestSender.SendRequestTask mRequest; 
	
	public AuthPopoverDialog(Context context, String url, RequestSender.SendRequestTask request) {
		super(context, R.style.Theme_Transparent);
		mContext = context;
		// The url argument is a relative path; it is appended to NetworkUtil.SERVER_URL.
		mUrl = NetworkUtil.SERVER_URL + url;
		mRequest = request;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auth_popover);
		
		mWebView = (WebView) findViewById(R.id.webview);

		findViewById(R.id.dismiss).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismissExistingProgressDialog();
				dismiss();
			}
		});
		
		//Enable cookie's in the webview
		CookieManager cm = CookieManager.getInstance();
		// Cookies are turned on before the first load so the cookie set during sign-on can be read
		// back in onPageFinished.
		cm.setAcceptCookie(true);
		
		setUpWebView();
		
		mWebView.loadUrl(mUrl);
		
		Logger.debug("xx - done dialog oncreate");
                
	}
	
	private void setUpWebView() {
		try {
			mWebView.setWebViewClient(new PopoverWebViewClient());
			// JavaScript must be on for the javascript: URL that onPageFinished loads to take
			// effect.
			mWebView.getSettings().setJavaScriptEnabled(true);
			// Stops the web view from offering to store passwords typed into the sign-on form.
			mWebView.getSettings().setSavePassword(false);
		}
		catch(Exception e) {
			Logger.error("setUpWebViews", e);
		}
	}
	
	private class PopoverWebViewClient extends WebViewClient {
		
		 /**
		  * Progress dialog shared by the callbacks below; it is never set back to null, so
		  * onPageStarted creates one only when none has been created yet.
		  */
		 private ProgressDialog mDialog;
		 
		 @Override
		 public boolean shouldOverrideUrlLoading(WebView view, String url) {
			 System.out.println("shouldOverrideUrlLoading");
			 Logger.debug("shouldOverrideUrlLoading: " + url);
			 // Reaching the callback URL hides the page and shows a please-wait dialog while that
			 // final load completes. Returning false lets the web view load every URL itself.
			 if(url.startsWith(NetworkUtil.SOCIAL_CALLBACK)) {
				 view.setVisibility(View.GONE);
				 mDialog = ProgressDialog.show(mContext, "", 
							mContext.getResources().getString(R.string.please_wait), true, true);
			 }
			 return false;
		 }
		 
		 @Override
		 public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
			 super.onReceivedError(view, errorCode, description, failingUrl);
			 try {
				 System.out.println("error");
				 Logger.debug("onReceivedError");
				 dismissExistingProgressDialog();
				 mDialog.dismiss();
			 }
			 catch(Exception e) {
				 Logger.error("onReceivedError", e);
			 }
		 }

		 public void onPageStarted(WebView view, String url, Bitmap favicon) {
			 super.onPageStarted(view, url, favicon);
			 System.out.println("onPageStarted: " + url);
				if(mDialog == null) {
					mDialog = ProgressDialog.show(mContext, "", 
							mContext.getResources().getString(R.string.loading), true, true);
				}
				
		 }

		 public void onPageFinished(WebView view, String url) {
			 try {
				 super.onPageFinished(view, url);
				 System.out.println("onPagefinished");
				 // Closes the current progress dialog before deciding what the finished page
				 // needs.
				 mDialog.dismiss();
				 	Uri u = Uri.parse(url);
					if(isLinkedinAuthPage(u)) { // let the linkedin authorize page scroll
						mWebView.loadUrl("javascript:void(document.getElementsByTagName('html')[0].style.overflow = 'auto')");
					}
				if(url.startsWith(NetworkUtil.SOCIAL_CALLBACK)) { // sign on done: keep the server cookie and resend the request
					String cookie = CookieManager.getInstance().getCookie(NetworkUtil.SERVER_URL.toString());
					SharedPrefsManager spm = new SharedPrefsManager(mContext);
					spm.saveCookie(cookie);
					dismiss();
					retryRequest();
				 }
			 } catch(Exception e) {
				 Logger.error("onPageFinished", e);
			 }
		 }

		 private boolean isLinkedinAuthPage(Uri url) {
				return(url.getHost().toLowerCase().contains("linkedin.com") && url.getPath().contains("authorize"));
		 }
		 
	}
	

    private void dismissExistingProgressDialog() {
    	// Broadcasts the action that each showing CWNProgDialog listens for, closing any progress
    	// dialog opened outside this class.
    	mContext.sendBroadcast(new Intent(CWNProgDialog.DISMISS_DIALOG));    	
    } 
    
    public void retryRequest() {
    	// Runs the request task held since the dialog was built.
    	mRequest.execute();
    }
	
    @Override
	public void onBackPressed() {
		// Back steps through the sign-on pages first; only on the first page does it close any
		// progress dialog and then the popover.
		if(mWebView.canGoBack()) {
			mWebView.goBack();
		}
		else {
			dismissExistingProgressDialog();
			super.onBackPressed();
		}
	}

}
