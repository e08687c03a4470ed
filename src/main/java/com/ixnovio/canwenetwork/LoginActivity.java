/*
 * Runs the login screen: its login button opens the LinkedIn WebView screen for a result, and a
 * successful result starts fetching the current user and checking for new channels.
 * mGetUserHandler answers the fetch: it builds a CurrentUser from the JSON and stores it in shared
 * preferences. On completion it reads the stored user back and either opens the matches screen and
 * finishes or reports the fetch as failed. Any other result is logged as a cancelled login, Back
 * and Home presses are logged as cancellations, and each start and stop opens and closes a Flurry
 * session.
 */
package com.ixnovio.canwenetwork;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.ixnovio.canwenetwork.banners.IBannerAnimationManager;
import com.ixnovio.canwenetwork.banners.impl.BannerAnimationManager;
import com.ixnovio.canwenetwork.channels.impl.ChannelsManager;
import com.ixnovio.canwenetwork.model.CurrentUser;
import com.ixnovio.canwenetwork.network.IRequestHandler;
import com.ixnovio.canwenetwork.network.IRequestSender;
import com.ixnovio.canwenetwork.network.impl.AbstractRequestHandler;
import com.ixnovio.canwenetwork.network.impl.GetUserRequest;
import com.ixnovio.canwenetwork.network.impl.RequestSender;
import com.ixnovio.canwenetwork.utils.AnalyticsUtil;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.canwenetwork.utils.SharedPrefsManager;
import com.ixnovio.canwenetwork.utils.UIUtil;
import com.ixnovio.insights.Insights;
import com.flurry.android.FlurryAgent;

import org.json.JSONObject;

public class LoginActivity extends AbstractBaseActivity {

	private IRequestSender mSender;
	/**
	 * Set by the user-request handler when a response is parsed.
	 */
	private CurrentUser mCurrentUser;

	private IRequestHandler mGetUserHandler = new AbstractRequestHandler() {

		@Override
		public void consumeData(JSONObject jsonResponse) {
			// JSON that does not parse into a CurrentUser, or a save that throws, is only logged,
			// and nothing new is saved in that case.
			try {
				Logger.debug("I can haz user: " + jsonResponse.toString());
				mCurrentUser = new CurrentUser(jsonResponse);
				// The id is turned into a string by concatenating it with an empty string, so id
				// 42 is sent as "42".
				Insights.addEvent("Login Successful", new String[]{"user_id"}, new String[]{""+mCurrentUser.getId()});
				SharedPrefsManager sp = new SharedPrefsManager(
						LoginActivity.this);
				sp.saveCurrentUser(mCurrentUser);
			} catch (Exception e) {
				Logger.error("consumeData", e);
			}
		}

		@Override
		public void onComplete() {
			try {
				// A user that could not be read or saved leaves nothing to open matches with, so
				// the fetch counts as failed.
				if (null == new SharedPrefsManager(LoginActivity.this).getCurrentUser()) {
					// Routes the failure through the handler's own error path, with a fresh
					// request object as the failed request.
					onError(new GetUserRequest());
					return;
				}
				// Start the Matches activity.
				Intent intent = new Intent(LoginActivity.this,
						MatchesActivity.class);
				// The matches screen is started before banners are hidden and this activity
				// finishes, so the login screen does not stay on the back stack.
				LoginActivity.this.startActivity(intent);
				mBannerManager.toggleView(IBannerAnimationManager.eType.ANY, false);
				LoginActivity.this.finish();
			} catch (Exception e) {
				Logger.error("", e);
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			setContentView(R.layout.login);
			
			// One sender is created here and reused for both the user fetch and the channel check.
			mSender = new RequestSender();
			
			TextView login = (TextView) findViewById(R.id.login_txt);
			UIUtil.setFont(login, UIUtil.CWNFont.NEVIS, this);
			
			TextView disclaimer = (TextView) findViewById(R.id.li_disclaimer);
			UIUtil.setFont(disclaimer, UIUtil.CWNFont.MUSEO_500_SANS, this);
			disclaimer.setText(getResources().getString(R.string.linkedin_tos_compliance));
			
			Insights.startSession("CANWE_NETWORK", null, 20, this);
			Insights.addEvent("Page View - Login");
			
			mBannerManager = new BannerAnimationManager(
					findViewById(R.id.info_banner),
					findViewById(R.id.warning_banner),
					findViewById(R.id.error_banner),
					findViewById(R.id.no_internet_banner),
					(int) getResources().getDimension(R.dimen.toolbar_height) * -1,
					0);
			mShowLoadingBanner = false;
		} catch (Exception e) {
			Logger.error("LoginActivity_onCreate", e);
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Request code 0 matches the one used in onLoginClick; a cancelled result, or any
			// other code, falls to the failure branch and is logged as a user cancel.
			if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
				AnalyticsUtil.logEvent("Login", "Login Successful");
				
				// The info banner is shown while the user request is in flight; onComplete hides
				// every banner once the matches screen starts.
				mBannerManager.toggleView(IBannerAnimationManager.eType.INFO, true);
				mSender.send(new GetUserRequest(), mGetUserHandler, this);
			
				// check for new channels
				ChannelsManager channelsMan = new ChannelsManager();
				// Started right after the user request is sent, using the application context and
				// the same sender.
				channelsMan.checkForNewChannel(getApplicationContext(), new SharedPrefsManager(getApplicationContext()), mSender);
			} else {
				Insights.addEvent("Login Failed");
				AnalyticsUtil.logEvent("Login", "Login Failed", "user canceled");
			}
		} catch (Exception e) {
			// Failures are both logged and printed to standard error.
			Logger.error("LoginActivity_onActivityResult", e);
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		// The cancel event is logged after the base class has handled back.
		super.onBackPressed();
		Insights.addEvent("Login Cancelled", new String[]{"button"}, new String[]{"Back"});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Neither branch calls the base class, and false is returned for every key, so the key is
		// reported as not handled; Back is routed to onBackPressed here directly.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Insights.addEvent("Login Cancelled", new String[]{"button"}, new String[]{"Home"});
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
		}
		
		return false;
	}

	public void onLoginClick(View v) {
		AnalyticsUtil.logEvent("Login", "Login With LinkedIn Button Pressed");
		Insights.addEvent("Login Button Pressed");
		// Request code 0 is what onActivityResult checks to recognise this screen's result.
		startActivityForResult(new Intent(this, LinkedInLoginActivity.class), 0);
	}

}
