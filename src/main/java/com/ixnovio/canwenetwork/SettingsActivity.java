/*
 * Runs the settings screen, showing the logged-in name, the app version and two checkboxes: alias
 * (hide name) and message notifications. onCreate loads the current user from shared preferences
 * on a background task and fills the views in onPostExecute. Changes are applied only in onStop,
 * by comparing each checkbox with mUser. An alias change is sent to the server, and its reply
 * handler saves the returned user. A notification change stays on the device and is saved by
 * SaveCurrentUserTask. Buttons open feedback (SendMessageActivity in feedback mode), privacy, or a
 * logout confirmation that starts LogoutService.
 */
package com.ixnovio.canwenetwork;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixnovio.canwenetwork.banners.IBannerAnimationManager;
import com.ixnovio.canwenetwork.model.CurrentUser;
import com.ixnovio.canwenetwork.network.IRequestHandler;
import com.ixnovio.canwenetwork.network.IRequestSender;
import com.ixnovio.canwenetwork.network.impl.AbstractRequestHandler;
import com.ixnovio.canwenetwork.network.impl.RequestSender;
import com.ixnovio.canwenetwork.network.impl.UpdateUserAliasRequest;
import com.ixnovio.canwenetwork.services.LogoutService;
import com.ixnovio.canwenetwork.utils.AnalyticsUtil;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.canwenetwork.utils.SharedPrefsManager;
import com.ixnovio.canwenetwork.utils.UIUtil;
import com.ixnovio.insights.Insights;
import com.flurry.android.FlurryAgent;

import org.json.JSONObject;

public class SettingsActivity extends AbstractSlidingMenuActivity {

	/**
	 * Null until GetCurrentUserTask has read it; the change checks in onStop are skipped while it
	 * is null.
	 */
	private CurrentUser mUser;
	private TextView mLoggedIn;
	private TextView mVersion;
	/**
	 * The checkboxes hold pending choices; nothing is saved when they are toggled, only when
	 * onStop compares them with mUser.
	 */
	private CheckBox mMsgs;
	private CheckBox mAlias;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			setMainContent(R.layout.settings);
			((TextView)findViewById(R.id.heading)).setText(getResources().getString(R.string.header_settings));

			// find refs

			mLoggedIn = (TextView)findViewById(R.id.logged_in);
			mVersion = (TextView)findViewById(R.id.version);
			mMsgs = (CheckBox)findViewById(R.id.msg_notifications);
			mAlias = (CheckBox)findViewById(R.id.alias);
			((TextView)findViewById(R.id.alias_info)).setText(getResources().getString(R.string.settings_alias_warning));

			// ----------

			// assign fonts

			UIUtil.setFont((TextView)findViewById(R.id.notif_label), UIUtil.CWNFont.NEVIS, this);
			UIUtil.setFont((TextView)findViewById(R.id.msg_label), UIUtil.CWNFont.NEVIS, this);
			UIUtil.setFont((TextView)findViewById(R.id.privacy_label), UIUtil.CWNFont.NEVIS, this);
			UIUtil.setFont((TextView)findViewById(R.id.alias_label), UIUtil.CWNFont.NEVIS, this);
			UIUtil.setFont((TextView)findViewById(R.id.alias_info), UIUtil.CWNFont.MUSEO_500_SANS, this);
			UIUtil.setFont(mLoggedIn, UIUtil.CWNFont.MUSEO_500_SANS, this);
			UIUtil.setFont((TextView)findViewById(R.id.logout_btn), UIUtil.CWNFont.NEVIS, this);
			UIUtil.setFont(mVersion, UIUtil.CWNFont.MUSEO_500_SANS, this);
			
			UIUtil.setFont((TextView)findViewById(R.id.feedback_btn), UIUtil.CWNFont.NEVIS, this);
			UIUtil.setFont((TextView)findViewById(R.id.priv_btn), UIUtil.CWNFont.NEVIS, this);

			// ----------

			// call get user (async)

			new GetCurrentUserTask().execute();
			
			// Opens an Insights session and records the page view for this screen.
			Insights.startSession("CANWE_NETWORK", null, 20, this);
			Insights.addEvent("Page View - Settings");
			
			mShowLoadingBanner = false;
		}
		catch(Exception e) { 
			Logger.error("", e);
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

		try {
			FlurryAgent.onEndSession(this);
			
			Logger.debug("Settings onStop: " + mAlias.isChecked() + " " + mUser.getHideName());

			// On an alias change the request goes out with the new value and mUser is updated at
			// once, so a later onStop with no further toggle sends nothing.
			if (mUser != null && mAlias.isChecked() != mUser.getHideName()) {
				Insights.addEvent(
						"Alias Changed",
						new String[] {"alias_state"},
						new String[] {mAlias.isChecked() ? "On" : "Off"});
				
				IRequestSender sender = new RequestSender();
				// Sent with the application context because the request starts in onStop and its
				// reply can arrive after this screen is gone.
				sender.send(new UpdateUserAliasRequest(mAlias.isChecked()), mUpdateAliasHandler, getApplicationContext());
				mUser.setHideName(mAlias.isChecked());
			}
			// The notification choice makes no request; it is set on mUser and written to
			// preferences in the background.
			if (mUser != null && mMsgs.isChecked() != mUser.getReceiveMessages()) {
				Insights.addEvent(
						"Message Notifications Changed",
						new String[] {"message_notifications_state"},
						new String[] {mMsgs.isChecked() ? "On" : "Off"});
				
				mUser.setReceiveMessages(mMsgs.isChecked());
				// Saves the whole mUser, including any hideName value set just above.
				new SaveCurrentUserTask().execute();
			}
		} catch (Exception e) {
			Logger.error("", e);
		}
	}

	/**
	 * onComplete does nothing here; all work happens in consumeData.
	 */
	private IRequestHandler mUpdateAliasHandler = new AbstractRequestHandler() {
		@Override
		public void onComplete() {
		}

		@Override
		public void consumeData(JSONObject response) {
			try {
				// The server reply is parsed into a CurrentUser that replaces the saved one.
				CurrentUser currentUser = new CurrentUser(response);
				// the message notification choice lives on the device only, not in the reply; it is
				// taken from the screen, since this can run before onStop has set it on mUser
				currentUser.setReceiveMessages(mMsgs.isChecked());
				SharedPrefsManager prefs = new SharedPrefsManager(getApplicationContext());
				prefs.saveCurrentUser(currentUser);
			} catch (Exception e) {
				Logger.error("", e);
			}
		}
	};

	// ---------- UPDATE UI ----------

	private void updateUI() {

		try {
			// The checkboxes start from the stored values, so onStop sees no change unless the
			// user toggles one.
			mAlias.setChecked(mUser.getHideName());
			mMsgs.setChecked(mUser.getReceiveMessages());
			mLoggedIn.setText(String.format(getResources().getString(R.string.logged_in_as), mUser.getFullName()));

			// Shown as "." in the version label if the package lookup fails.
			String version = ".";

			try {
				version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			mVersion.setText(String.format(getResources().getString(R.string.version), version));
		} catch (Exception e) {
			Logger.error("updateUI", e);
		}
	}

	// ---------- EVENTS ----------

	public void onFeedbackClick(View v) {
		
		
		try {
			
			Insights.addEvent("Feedback Pressed");
			AnalyticsUtil.logEvent("Settings", "Feedback Button Pressed");
			
			// Only KEY_FEEDBACK is passed, so the compose screen has no recipient and shows the
			// feedback label.
			Intent i = new Intent(SettingsActivity.this, SendMessageActivity.class);
			i.putExtra(SendMessageActivity.KEY_FEEDBACK, true);
			startActivity(i);
		}
		catch(Exception e) { 
			Logger.error("", e);
		}
	}

	public void onPrivacyClick(View v) {
		Insights.addEvent("Privacy Pressed");
		startActivity(new Intent(SettingsActivity.this, PrivacyActivity.class));
	}

	/**
	 * Cancel only logs and dismisses; Logout logs, shows the info banner and leaves the rest to
	 * LogoutService.
	 */
	public void onLogoutClick(View v) {
		new AlertDialog.Builder(this).
		setMessage(getResources().getString(R.string.logout_confirm)).
		setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				AnalyticsUtil.logEvent("Settings", "Logout Button Pressed", "Dismissed");
				dialog.dismiss();
			}
		}).
		setPositiveButton(getResources().getString(R.string.logout_lwr), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Insights.addEvent("Logout Pressed");
				AnalyticsUtil.logEvent("Settings", "Logout Button Pressed", "Logout");
				
				mBannerManager.toggleView(IBannerAnimationManager.eType.INFO, true);
				
				Intent i = new Intent(SettingsActivity.this, LogoutService.class);
				i.putExtra("make_call", true);
				startService(i);
			}
		}).
		show();
	}

	// ---------- STORAGE ----------

	private class GetCurrentUserTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Reads the current user off the main thread; onPostExecute runs on the main thread and
		 * fills the views.
		 */
		public GetCurrentUserTask() {
			super();
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				SharedPrefsManager prefs = new SharedPrefsManager(SettingsActivity.this);
				// If reading fails, mUser keeps its previous value (null on first load), and
				// updateUI logs its own failure, leaving the views at their layout defaults.
				mUser = prefs.getCurrentUser();
			}
			catch(Exception e) { 
				Logger.error("GetUserTask_doInBackground", e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void param) {

			super.onPostExecute(param);

			try {
				updateUI();
			}
			catch(Exception e) { 
				Logger.error("GetUserTask_onPostExecute", e);
			}
		}
	}

	private class SaveCurrentUserTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Writes mUser to shared preferences off the main thread; it has no follow-up work in
		 * onPostExecute.
		 */
		public SaveCurrentUserTask() {
			super();
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				SharedPrefsManager prefs = new SharedPrefsManager(SettingsActivity.this);
				prefs.saveCurrentUser(mUser);
			}
			catch(Exception e) { 
				Logger.error("SaveCurrentUserTask_doInBackground", e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			super.onPostExecute(param);
		}
	}
}
