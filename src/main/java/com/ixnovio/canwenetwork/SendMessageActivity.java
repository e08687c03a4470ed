/*
 * Runs a compose screen in one of three modes chosen by intent extras: an LI connect invite, app
 * feedback, or a plain connect message to a user. onCreate reads the extras, rebuilds the
 * recipient from serialized user data and pre-fills the input, replacing the name placeholder with
 * the recipient's first name. The send button trims the text, shows the info banner and hands a
 * mode-specific request to a RequestSender along with a matching handler. Each handler's
 * onComplete shows a toast and closes the screen. For plain messages, SendHandler first appends
 * the message to the locally stored conversation and moves its thread summary to the front of the
 * saved list.
 */
package com.ixnovio.canwenetwork;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnovio.canwenetwork.banners.IBannerAnimationManager;
import com.ixnovio.canwenetwork.db.UsersDBHelper;
import com.ixnovio.canwenetwork.model.IThreadSummary;
import com.ixnovio.canwenetwork.model.Message;
import com.ixnovio.canwenetwork.model.User;
import com.ixnovio.canwenetwork.model.impl.ThreadSummary;
import com.ixnovio.canwenetwork.network.IRequestHandler;
import com.ixnovio.canwenetwork.network.IRequestSender;
import com.ixnovio.canwenetwork.network.impl.AbstractRequestHandler;
import com.ixnovio.canwenetwork.network.impl.RequestSender;
import com.ixnovio.canwenetwork.network.impl.SendFeedbackRequest;
import com.ixnovio.canwenetwork.network.impl.SendLIMessageRequest;
import com.ixnovio.canwenetwork.network.impl.SendMessageRequest;
import com.ixnovio.canwenetwork.utils.AnalyticsUtil;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.canwenetwork.utils.SharedPrefsManager;
import com.ixnovio.canwenetwork.utils.UIUtil;
import com.ixnovio.insights.Insights;
import com.flurry.android.FlurryAgent;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class SendMessageActivity extends AbstractHeadingActivity {

	/**
	 * Intent extra keys read in onCreate; KEY_FEEDBACK's value doubles as the header text in
	 * feedback mode.
	 */
	public static final String KEY_MESSAGE = "msg";
	public static final String KEY_LI_CONNECT = "li_connect";
	public static final String KEY_FEEDBACK = "FEEDBACK";
	public static final String KEY_USER_DATA = "user_data";

	/**
	 * Placeholder swapped for the recipient's first name, e.g. "Hi {recipient_name}" becomes "Hi
	 * Ann" for a user whose first name is Ann.
	 */
	private static final String REPLACE_NAME = "{recipient_name}";
	private EditText mTextInput;

	/**
	 * Mode flags, tested in this order: LI connect wins if both extras are true, and when neither
	 * is set the screen is in plain connect mode.
	 */
	private Boolean mLIConnect = false;
	private Boolean mFeedback = false;

	/**
	 * Recipient, set only when the KEY_USER_DATA extra is present; the LI and plain modes read its
	 * names and id, while the analytics calls send an empty user_id when it is null.
	 */
	private User mUser;
	/**
	 * The activity itself, kept so the inner handlers and the Flurry calls can reach it.
	 */
	private Context mContext;

	// ** LIFECYCLE **

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mShowLoadingBanner = false;
		
		setMainContent(R.layout.send_message);
		mContext = this;

		// getBoolean returns false for a missing key, so an intent carrying only user data and a
		// message falls through to plain mode.
		Bundle extras = getIntent().getExtras();

		// ----------

		if (extras.containsKey(KEY_USER_DATA)) {
			mUser = UsersDBHelper.inflateUser(extras.getString(KEY_USER_DATA));
		}

		TextView info = (TextView)findViewById(R.id.connect_info);

		mTextInput = (EditText)findViewById(R.id.msg_input);
		mLIConnect = extras.getBoolean(KEY_LI_CONNECT);
		mFeedback = extras.getBoolean(KEY_FEEDBACK);

		if (mLIConnect) {
			setHeader(mUser.getFullName().toUpperCase(Locale.getDefault()));

			// In LI mode the editable text comes from a string resource, and the label above it is
			// a format string filled with the first name.
			mTextInput.setText(getResources().getString(R.string.linkedin_connect_default_message).replace(REPLACE_NAME, mUser.getFirstName()));
			info.setText(String.format(getResources().getString(R.string.connect_li_label), mUser.getFirstName()));

		} else if (mFeedback) {
			setHeader(KEY_FEEDBACK);
			info.setText(getResources().getString(R.string.feedback_label));
		} else {
			setHeader(getResources().getString(R.string.connect));

			// In plain mode the template comes from the KEY_MESSAGE extra instead of resources,
			// with the same placeholder replacement.
			mTextInput.setText(extras.getString(KEY_MESSAGE).replace(REPLACE_NAME, mUser.getFirstName()));
			info.setText(String.format(getResources().getString(R.string.connect_with_label), mUser.getFullName()));
		}

		// ----------

		UIUtil.setFont((TextView)findViewById(R.id.heading), UIUtil.CWNFont.NEVIS, this);
		UIUtil.setFont(info, UIUtil.CWNFont.MUSEO_500_SANS, this);
		UIUtil.setFont(mTextInput, UIUtil.CWNFont.MUSEO_500_SANS, this);

		enableRightButton(R.drawable.nav_bar_send_states);

		// ----------

		mTextInput.requestFocus();
		// Keeps the keyboard up on entry so the pre-filled text can be edited straight away.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
		// The user_id value is an empty string when there is no recipient, as in feedback mode
		// opened from settings.
		Insights.startSession("CANWE_NETWORK", null, 20, this);
		Insights.addEvent(
				"Page View - Compose Message",
				new String[] {"user_id"},
				new String[] {mUser != null ? mUser.getId() + "" : ""});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop, so each visible period of the screen forms one
		// Flurry session.
		FlurryAgent.onStartSession(mContext, AnalyticsUtil.FLURRY_API_KEY);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(mContext); 
	}
	
	/**
	 * Sends the trimmed text through the handler matching the mode; whitespace-only input only
	 * shows a toast. Any exception, including a missing package info, is logged, the error banner
	 * shows, and the screen stays open.
	 */
	public void onRightButtonClick(View v) {

		try {
			// Trimming makes whitespace-only input count as empty, e.g. "   " has length 0 and
			// only produces the centered toast; nothing is sent and no banner shows.
			String msg = mTextInput.getText().toString().trim();
			if (msg.length() == 0) {
				Toast t = Toast.makeText(this, getResources().getString(R.string.non_empty_msg), Toast.LENGTH_SHORT);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
			} else {

				// Shown before any request goes out; the LI and feedback handlers hide it in
				// onComplete, while SendHandler finishes the screen without toggling it.
				mBannerManager.toggleView(IBannerAnimationManager.eType.INFO, true);

				// ----------

				if (mLIConnect) {

					Insights.addEvent(
							"Compose Message Sent",
							new String[] {"user_id", "message_type"},
							new String[] {mUser != null ? mUser.getId() + "" : "", "Social Friend Request"});

					// ** Send LI Message

					SendLIHandler handler = new SendLIHandler(this);

					// create request sender object (MUST stay as interface)

					IRequestSender sender = new RequestSender();

					// create request object

					SendLIMessageRequest request = new SendLIMessageRequest(
							true,
							mUser.getId(),
							msg,
							getResources().getString(R.string.linkedin_connect_default_subject)
					);

					// send request

					sender.send(request, handler, this);

				} else if (mFeedback) {
					Insights.addEvent(
							"Compose Message Sent",
							new String[] {"user_id", "message_type"},
							new String[] {mUser != null ? mUser.getId() + "" : "", "Feedback"});

					IRequestSender sender = new RequestSender();
					// The feedback carries a fixed subject, the text, the app's version code as a
					// string and its version name, and the device's ANDROID_ID. getPackageInfo can
					// throw NameNotFoundException, which the outer catch turns into the error
					// banner.
					SendFeedbackRequest sfr = new SendFeedbackRequest(
							"Feedback",
							msg,
							getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + "",
							getPackageManager().getPackageInfo(getPackageName(), 0).versionName,
							Settings.Secure.getString(getApplicationContext().getContentResolver(),
									Settings.Secure.ANDROID_ID)
					);
					sender.send(sfr, mFeedbackHandler, this);

					mBannerManager.toggleView(IBannerAnimationManager.eType.INFO, true);

				} else {
					Insights.addEvent(
							"Compose Message Sent",
							new String[] {"user_id", "message_type"},
							new String[] {mUser != null ? mUser.getId() + "" : "", "Connect Message"});
					
					AnalyticsUtil.logEvent("ComposeMessage", "Message Sent", "Connect Message");
					
					// ** Send Message

					Message message = new Message();
					// The sender wrote this message, so it is stored as read and visible; its
					// created date holds the localized "sending" text rather than a time, and that
					// text is later copied into the thread summary.
					message.setIsHidden(false);
					message.setRecipientId(mUser.getId());
					message.setOtherUser(mUser);
					message.setIsRead(true);
					message.setText(msg);
					message.setCreatedDate(getResources().getString(R.string.sending));
					// The sender id is read from the current user saved in shared preferences.
					message.setSenderId(new SharedPrefsManager(this).getCurrentUser().getId());

					// The handler keeps this same Message object so the reply can store exactly
					// what was sent.
					SendHandler handler = new SendHandler(message);
					IRequestSender sender = new RequestSender();
					SendMessageRequest request = new SendMessageRequest(message);
					sender.send(request, handler, this);
				}
			}
		} catch (Exception e) {
			Logger.error("", e);
			// nothing was sent: the error banner takes the place of the info one
			mBannerManager.toggleView(IBannerAnimationManager.eType.ERROR, true);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Logs the cancel before the default back handling closes the screen.
		AnalyticsUtil.logEvent("ComposeMessage", "Cancel Pressed");
		Insights.addEvent("Cancelled Compose Message");
		super.onBackPressed();
	}

	// ** SENDING HANDLER **

	private class SendHandler extends AbstractRequestHandler {

		/**
		 * The message just sent, appended to the local conversation once the server replies.
		 */
		private Message mMsg;

		public SendHandler(Message msg) {
			mMsg = msg;
		}

		/**
		 * The stored user's conversation JSON is read, deserialized, extended with mMsg and
		 * serialized back onto mUser; mUser is then written to the users database and the thread
		 * summaries are updated. Any failure is logged and the method returns.
		 */
		@Override
		public void consumeData(JSONObject jsonResponse) {

			try {

				// ** Add new Message to user conversation

				ArrayList<Message> messages = new ArrayList<Message>();
				// The message goes after the conversation already stored for this user.
				User stored = new UsersDBHelper(mContext).getUser(mUser.getId());
				// A missing user or an empty conversation starts a fresh list, so a first message
				// to someone yields a one-element conversation.
				if (stored != null && stored.getConversation().length() > 0) {
					messages = new JSONDeserializer<ArrayList<Message>>().deserialize(stored.getConversation());
				}
				messages.add(mMsg);
				// each message's other user would carry the previous stored copy again
				mUser.setConversation(new JSONSerializer().exclude("*.conversation").deepSerialize(messages));
				mUser.setHaveMessaged(true);

				// The whole mUser record is written, now carrying the new conversation and the
				// haveMessaged flag.
				UsersDBHelper helper = new UsersDBHelper(mContext);
				helper.updateUser(mUser);

				// ** Add new Message to Thread Summaries

				IThreadSummary summary = new ThreadSummary();
				summary.setOther_user(mUser);
				summary.setText(mMsg.getText());
				summary.setLastTimeSent(mMsg.getCreatedDate());

				SharedPrefsManager prefs = new SharedPrefsManager(SendMessageActivity.this);
				ArrayList<IThreadSummary> summaries = prefs.getThreadSummaries();

				// the newest thread goes to the beginning of the list, in place of this user's old one

				summaries.remove(summary);
				summaries.add(0,summary);
				prefs.saveThreadSummaries(summaries);

			}  catch (Exception e) {
				Logger.error("", e);
			}
		}

		@Override
		public void onComplete() {

			// RESULT_OK tells a caller that started this screen for a result that the message went
			// out.
			Toast.makeText(mContext, getResources().getString(R.string.msg_success), Toast.LENGTH_SHORT).show();
			setResult(RESULT_OK);
			finish();
		}
	}

	// ** SENDING HANDLER **

	private class SendLIHandler extends AbstractRequestHandler {

		/**
		 * The context argument is ignored; the handler reaches the activity through the enclosing
		 * instance.
		 */
		public SendLIHandler(Context context) {}

		@Override
		public void consumeData(JSONObject jsonResponse) {}

		@Override
		public void onComplete() {
			// Hides whichever banner is showing before the success toast.
			mBannerManager.toggleView(IBannerAnimationManager.eType.ANY, false);
			Toast.makeText(mContext, getResources().getString(R.string.invite_success), Toast.LENGTH_SHORT).show();
			setResult(RESULT_OK);
			finish();
		}

		@Override
		public void onAuthError() {
			// Runs the base auth-error handling, then closes the screen without setting a result.
			super.onAuthError();
			finish();
		}
	}

	/**
	 * Unlike the other handlers this one sets no result, so a caller expecting a result gets
	 * RESULT_CANCELED.
	 */
	private IRequestHandler mFeedbackHandler = new AbstractRequestHandler() {

		public void consumeData(JSONObject jsonResponse) {}

		@Override
		public void onComplete() {
			Toast.makeText(SendMessageActivity.this, getResources().getString(R.string.feedback_success), Toast.LENGTH_SHORT).show();
			mBannerManager.toggleView(IBannerAnimationManager.eType.ANY, false);
			finish();
		}

		@Override
		public void onAuthError() {
			super.onAuthError();
			finish();
		}
	};
}
