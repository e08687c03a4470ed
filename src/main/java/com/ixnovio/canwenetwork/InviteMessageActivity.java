/*
 * Compose screen for a LinkedIn invite message, either to one connection (when the extras carry a
 * name) or to all connections (when KEY_INVITE_ALL is true). onCreate prefills the default message
 * and header; onRightButtonClick checks the trimmed text, shows the info banner, and sends
 * SendLIMessageRequest or InviteAllLIRequest. The matching handler hides the banner, shows a
 * toast, sets RESULT_OK and finishes, which InviteLinkedInActivity reads to mark invitees; the
 * single-invite handler also records the LinkedIn ID in shared preferences.
 */
package com.ixnovio.canwenetwork;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnovio.canwenetwork.banners.IBannerAnimationManager;
import com.ixnovio.canwenetwork.network.IRequestHandler;
import com.ixnovio.canwenetwork.network.IRequestSender;
import com.ixnovio.canwenetwork.network.impl.AbstractRequestHandler;
import com.ixnovio.canwenetwork.network.impl.InviteAllLIRequest;
import com.ixnovio.canwenetwork.network.impl.RequestSender;
import com.ixnovio.canwenetwork.network.impl.SendLIMessageRequest;
import com.ixnovio.canwenetwork.utils.AnalyticsUtil;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.canwenetwork.utils.SharedPrefsManager;
import com.ixnovio.canwenetwork.utils.UIUtil;
import com.ixnovio.insights.Insights;
import com.flurry.android.FlurryAgent;

import java.util.Locale;

import org.json.JSONObject;

public class InviteMessageActivity extends AbstractHeadingActivity {

	/**
	 * Extra keys set by the caller: a name selects single-invite mode and should come with the
	 * LinkedIn ID under KEY_LI_ID.
	 */
	public static final String KEY_LI_ID = "linkedin_id";
	public static final String KEY_FIRST_NAME = "name";
	public static final String KEY_INVITE_ALL = "invite_all";

	private EditText mTextInput;
	private String mLinkedInId;
	/**
	 * Becomes true only when no name extra is present and KEY_INVITE_ALL is true.
	 */
	private Boolean mInviteAll = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			mShowLoadingBanner = false;
			setMainContent(R.layout.send_message);
			
			Bundle extras = getIntent().getExtras();
			if (extras == null) {
				// Extras are required for sending message
				finish();
			}

			mTextInput = (EditText) findViewById(R.id.msg_input);
			TextView connectInfo = (TextView) findViewById(R.id.connect_info);
			UIUtil.setFont(connectInfo, UIUtil.CWNFont.MUSEO_500_SANS, this);
			UIUtil.setFont(mTextInput, UIUtil.CWNFont.MUSEO_500_SANS, this);
			
			UIUtil.setFont((Button) findViewById(R.id.send_button), UIUtil.CWNFont.NEVIS, this);
			
			enableRightButton(R.drawable.nav_bar_send_states);
			
			String name = extras.getString(KEY_FIRST_NAME);
			// The name takes precedence: extras holding both a name and invite_all true take the
			// single-invite path.
			if (name != null) {
				mLinkedInId = extras.getString(KEY_LI_ID);
				
				// The invite_to format string receives the name upper-cased in the default locale.
				setHeader(String.format(getResources().getString(R.string.invite_to), name.toUpperCase(Locale.getDefault())));
				mTextInput.setText(getResources().getString(R.string.linkedin_invite_default_message));
				connectInfo.setText(String.format(getResources().getString(R.string.invite_label), name));
			}
			else if (extras.getBoolean(KEY_INVITE_ALL)) {
				mInviteAll = true;
				
				setHeader(getResources().getString(R.string.invite));
				mTextInput.setText(getResources().getString(R.string.linkedin_invite_default_message));
			}
			
			mTextInput.requestFocus();

			// Keeps the keyboard up so the prefilled message can be edited at once.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

			Insights.startSession("CANWE_NETWORK", null, 20, this);
			// In invite-all mode mLinkedInId stays null and is sent as the event's user_id value.
			Insights.addEvent("Page View - Compose Message", new String[] { "user_id" }, 
					new String[] { mLinkedInId });
		} catch (Exception e) {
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
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	public void onBackPressed() {
		Insights.addEvent("Cancelled Compose Message");
		
		super.onBackPressed();
	}

	public void onRightButtonClick(View v) {
		try {
			// Trimming means a message of only whitespace is rejected with a toast and no request
			// is sent.
			String msg = mTextInput.getText().toString().trim();
			if (msg.length() == 0) {
				Toast.makeText(this, getResources().getString(R.string.non_empty_msg), Toast.LENGTH_SHORT).show();
			}
			else {
				Insights.addEvent("Compose Message Sent", new String[] { "user_id", "message_type" }, 
						new String[] { mLinkedInId, "Social Message" });
				
				IRequestSender sender = new RequestSender();
				// The banner is shown before sending; both handlers hide it in onComplete.
				mBannerManager.toggleView(IBannerAnimationManager.eType.INFO, true);
				
				// The mode chosen in onCreate picks both the request type and the handler that
				// receives its reply.
				if (!mInviteAll) {
					sender.send(new SendLIMessageRequest(false, mLinkedInId, msg, 
							getResources().getString(R.string.linkedin_invite_default_subject)), mSendInviteHandler, this);
				}
				else {
					sender.send(new InviteAllLIRequest(msg, getResources().getString(R.string.linkedin_invite_default_subject)), 
							mSendInviteAllHandler, this);
				}
				AnalyticsUtil.logEvent("ComposeMessage", "Message Sent", "Social Message");
			}
		} catch (NumberFormatException e) {
			Logger.error("", e);
		}
	}

	private IRequestHandler mSendInviteHandler = new AbstractRequestHandler() {

		@Override
		public void consumeData(JSONObject jsonResponse) {
			SharedPrefsManager manager = new SharedPrefsManager(InviteMessageActivity.this);
			// Records this LinkedIn ID as invited in shared preferences, matching what
			// InviteLinkedInActivity stores for invite-all.
			manager.addInvitedUser(mLinkedInId);
		}

		@Override
		public void onComplete() {
			mBannerManager.toggleView(IBannerAnimationManager.eType.ANY, false);
			Toast.makeText(InviteMessageActivity.this, getResources().getString(R.string.invite_success), Toast.LENGTH_SHORT).show();
			// RESULT_OK is what InviteLinkedInActivity checks before marking the invitee as
			// invited.
			setResult(RESULT_OK);
			finish();
		}
		
		@Override
		public void onAuthError() {
			super.onAuthError();
			finish();
		}
	};

	private IRequestHandler mSendInviteAllHandler = new AbstractRequestHandler() {

		@Override
		public void consumeData(JSONObject jsonResponse) {
		}

		@Override
		public void onComplete() {
			mBannerManager.toggleView(IBannerAnimationManager.eType.ANY, false);
			Toast.makeText(InviteMessageActivity.this, getResources().getString(R.string.invite_all_success), Toast.LENGTH_SHORT).show();
			setResult(RESULT_OK);
			finish();
		}
		
		@Override
		public void onAuthError() {
			super.onAuthError();
			finish();
		}
	};
}
