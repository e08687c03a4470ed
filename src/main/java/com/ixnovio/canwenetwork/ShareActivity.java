/*
 * Runs a compose screen that shares the user's text through an LI share request. The input is
 * pre-filled from resources. The send button trims the text and shows a toast if it is empty;
 * otherwise it sends ShareToLIRequest with mShareHandler and shows the info banner. The handler
 * hides the banner, closes the screen and shows a success toast, and on an auth error it closes
 * after the base handling. A Flurry session spans onStart to onStop.
 */
package com.ixnovio.canwenetwork;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnovio.canwenetwork.banners.IBannerAnimationManager;
import com.ixnovio.canwenetwork.network.IRequestHandler;
import com.ixnovio.canwenetwork.network.IRequestSender;
import com.ixnovio.canwenetwork.network.impl.AbstractRequestHandler;
import com.ixnovio.canwenetwork.network.impl.RequestSender;
import com.ixnovio.canwenetwork.network.impl.ShareToLIRequest;
import com.ixnovio.canwenetwork.utils.AnalyticsUtil;
import com.ixnovio.canwenetwork.utils.UIUtil;
import com.flurry.android.FlurryAgent;

import org.json.JSONObject;

public class ShareActivity extends AbstractHeadingActivity {

	private EditText mTextInput;
	
	private Context mContext;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mShowLoadingBanner = false;
		
		setMainContent(R.layout.share_li);
		
		mContext = this;
		
		setHeader(getResources().getString(R.string.share));
		
		mTextInput = (EditText)findViewById(R.id.msg_input);
		// The default share text comes from a string resource and can be edited before sending.
		mTextInput.setText(getResources().getString(R.string.linkedin_share_default_message));
		
		TextView info = (TextView)findViewById(R.id.connect_info);
		
		// ----------
		
		UIUtil.setFont(info, UIUtil.CWNFont.MUSEO_500_SANS, this);
		UIUtil.setFont(mTextInput, UIUtil.CWNFont.MUSEO_500_SANS, this);
		UIUtil.setFont((TextView)findViewById(R.id.heading), UIUtil.CWNFont.NEVIS, this);
		
		enableRightButton(R.drawable.nav_bar_share_states);
		
		// ----------
		
		mTextInput.requestFocus();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(mContext, AnalyticsUtil.FLURRY_API_KEY);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(mContext); 
	}
	
	public void onRightButtonClick(View v) {
		
		String msg = mTextInput.getText().toString().trim();
		// Whitespace-only input trims to length 0 and only shows the toast; nothing is sent.
		if (msg.length() == 0) {
			Toast.makeText(this, getResources().getString(R.string.non_empty_msg), Toast.LENGTH_SHORT).show();
		} else {
			IRequestSender sender = new RequestSender();
			sender.send(new ShareToLIRequest(msg), mShareHandler, this);
			// The banner shows once the request is handed off and stays until onComplete hides it.
			mBannerManager.toggleView(IBannerAnimationManager.eType.INFO, true);
		}
	}
	
	private IRequestHandler mShareHandler = new AbstractRequestHandler() {

		public void consumeData(JSONObject jsonResponse) {}

		@Override
		public void onComplete() {
			mBannerManager.toggleView(IBannerAnimationManager.eType.ANY, false);
			// The success toast is raised after finish has been called on the screen.
			finish();
			Toast.makeText(ShareActivity.this, getResources().getString(R.string.share_success), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onAuthError() {
			// Runs the base auth-error handling, then closes the share screen.
			super.onAuthError();
			finish();
		}

	};
}
