/*
 * Shows one user's profile. A background task loads the stored User for the id passed in the
 * intent, draws that cached copy at once, and then sends a profile request; the reply replaces
 * both the stored row and the field. The mUser field is shared by both tasks, both request
 * handlers and every click handler, and most of them use it without a null check, so they assume a
 * load has already set it. Connecting and LinkedIn connecting open other screens for a result and
 * record the outcome as flags on mUser. Blocking sends a hide request, removes local data,
 * broadcasts the user id and closes the screen.
 */
package com.ixnovio.canwenetwork;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnovio.canwenetwork.activities.impl.ConversationActivity;
import com.ixnovio.canwenetwork.banners.IBannerAnimationManager;
import com.ixnovio.canwenetwork.db.UsersDBHelper;
import com.ixnovio.canwenetwork.model.IThreadSummary;
import com.ixnovio.canwenetwork.model.User;
import com.ixnovio.canwenetwork.model.impl.ThreadSummary;
import com.ixnovio.canwenetwork.network.IRequestHandler;
import com.ixnovio.canwenetwork.network.IRequestSender;
import com.ixnovio.canwenetwork.network.impl.AbstractRequestHandler;
import com.ixnovio.canwenetwork.network.impl.GetProfileRequest;
import com.ixnovio.canwenetwork.network.impl.HideUserRequest;
import com.ixnovio.canwenetwork.network.impl.RequestSender;
import com.ixnovio.canwenetwork.ui.SpiderGraph;
import com.ixnovio.canwenetwork.utils.AnalyticsUtil;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.canwenetwork.utils.ProfileUtil;
import com.ixnovio.canwenetwork.utils.RemoteImageLoader;
import com.ixnovio.canwenetwork.utils.SharedPrefsManager;
import com.ixnovio.canwenetwork.utils.UIUtil;
import com.ixnovio.insights.Insights;
import com.flurry.android.FlurryAgent;

import flexjson.JSONSerializer;

import java.util.ArrayList;

import org.json.JSONObject;

public class ProfileActivity extends AbstractSlidingMenuActivity {
	
	/**
	 * Intent extra holding the profile's user id; the blocked-user broadcast also uses it as its
	 * key.
	 */
	public static final String KEY_USER_ID = "user_id";
	/**
	 * Intent extra that says whether the viewer is already linked with this user; when true, the
	 * share section stays hidden.
	 */
	public static final String KEY_USER_IS_LI_CONNECTION = "is_linkedin_connection";
	/**
	 * Action of the broadcast sent once a block request completes.
	 */
	public static final String BLOCKED_USER_INTENT = "com.ixnovio.canwenetwork.blockeduser";
	/**
	 * Request codes for startActivityForResult, matched again in onActivityResult.
	 */
	private static final int LINKED_IN_CONNECT = 1, CHOOSE_CONNECT = 200;
	
	private SpiderGraph mChart;
	private ImageView mUserImg;
	private TextView mName, mCommonEvents, mTitle, mBlurb, mLastSeen, mRecsTitle, mMoreRecs;
	private LinearLayout mCommonHolder, mRecsHolder, mSectionsHolder;
	
	private long mUserId;
	/**
	 * Null until the database read or a server reply fills it; handlers below dereference it
	 * directly.
	 */
	private User mUser;
	private Boolean mLIConnected = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		try{
			setMainContent(R.layout.profile);
			initViews();
			initFonts();
					
			// Falls back to -1 when the caller gave no id, and that value still goes to the
			// database lookup and the request.
			mUserId = getIntent().getLongExtra(KEY_USER_ID, -1);
			mLIConnected = getIntent().getBooleanExtra(KEY_USER_IS_LI_CONNECTION, false);
			// The database read runs off the main thread, and its onPostExecute starts the network
			// request, so the server call always comes after the cache read.
			new GetUserTask().execute();
			// Starts the Insights session before any of this screen's events are added.
			Insights.startSession("CANWE_NETWORK", null, 20, this);
			Insights.addEvent("Page View - Profile", new String[] {KEY_USER_ID}, new String[] {"" + mUserId});
		} catch(Exception error){
			Logger.error("ProfileActivity_onCreate", error);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// After a LinkedIn connect, mark the connection pending and save it; SaveUserTask then
		// redraws, which hides the share section.
		if(requestCode == LINKED_IN_CONNECT && resultCode == RESULT_OK){
			mUser.setPending_li_connection(true);
			new SaveUserTask().execute();
		} else if(requestCode == CHOOSE_CONNECT && resultCode == RESULT_OK){
			// Only changes the in-memory user, so the next message click opens the conversation;
			// the button label stays as it is until the next redraw.
			mUser.setHaveMessaged(true);
		}
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		// Paired with onEndSession in onStop, so the Flurry session spans the visible lifetime.
		FlurryAgent.onStartSession(this, AnalyticsUtil.FLURRY_API_KEY);
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	/**
	 * Only records an analytics event; the View parameter lets it serve as a click callback.
	 */
	public void spiderGraphClick(View v){
		Insights.addEvent("Profile Spidergraph Pressed", new String[] {KEY_USER_ID}, new String[] {"" + mUserId});
	}
	
	public void profileImageClick(View v){
		Insights.addEvent("Profile Photo Pressed", new String[] {KEY_USER_ID}, new String[] {"" + mUserId});
	}
	
	private class GetUserTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
		}
		
		
		@Override
		protected Void doInBackground(Void... params) {
			try{
				UsersDBHelper helper = new UsersDBHelper(ProfileActivity.this);
				mUser = helper.getUser(mUserId);
			}catch(Exception e){
				Logger.error("GetUserTask_doInBackground", e);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try{
				IRequestSender sender = new RequestSender();
				// show the cached profile right away, then ask only for changes since it was stored
				if(mUser != null){
					updateUI();
					sender.send(new GetProfileRequest(mUserId, mUser.getLastModifiedDate()), mGetProfileHandler, ProfileActivity.this);
				}
				else{
					// No cached copy, so the request carries no date and asks for the whole
					// profile.
					sender.send(new GetProfileRequest(mUserId), mGetProfileHandler, ProfileActivity.this);
				}
			} catch(Exception e){
				Logger.error("GetUserTask_onPostExecute", e);
			}
		}
		
	}
	
	private class SaveUserTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... arg0) {
			UsersDBHelper helper = new UsersDBHelper(ProfileActivity.this);
			helper.updateUser(mUser);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void param){
			updateUI();
		}
		
	}
	
	/**
	 * Must run after setMainContent, because the views exist only once the layout is set.
	 */
	private void initViews(){
		try{
			mCommonEvents = (TextView)findViewById(R.id.common_events);		
			mUserImg = (ImageView)findViewById(R.id.user_img);
			mName = (TextView)findViewById(R.id.name);
			mTitle = (TextView)findViewById(R.id.title);
			mBlurb = (TextView)findViewById(R.id.blurb);
			mChart = (SpiderGraph)findViewById(R.id.spider_chart);
			mLastSeen = (TextView)findViewById(R.id.last_seen);
			mCommonHolder = (LinearLayout)findViewById(R.id.common_traits_holder);
			mRecsHolder = (LinearLayout)findViewById(R.id.recs_holder);
			mRecsTitle = (TextView)findViewById(R.id.recs_title);
			mMoreRecs = (TextView)findViewById(R.id.more_recs_label);
			mSectionsHolder = (LinearLayout)findViewById(R.id.sections_holder);
		} catch(Exception e){
			Logger.error("initViews", e);
		}
	}
	
	/**
	 * Relies on initViews having filled the fields, which is why onCreate calls it second.
	 */
	private void initFonts(){
		try{
			TextView heading = (TextView)findViewById(R.id.heading);
			UIUtil.setFont(heading, UIUtil.CWNFont.MUSEO_700_SANS, this);		
			UIUtil.setFont(mCommonEvents, UIUtil.CWNFont.MUSEO_500_SANS, this);
			UIUtil.setFont(mName, UIUtil.CWNFont.MUSEO_700_SANS, this);
			UIUtil.setFont(mTitle, UIUtil.CWNFont.MUSEO_500_SANS_IT, this);
			UIUtil.setFont(mBlurb, UIUtil.CWNFont.MUSEO_500_SANS, this);
			UIUtil.setFont(mLastSeen, UIUtil.CWNFont.NEVIS, this);
			UIUtil.setFont((Button)findViewById(R.id.msg_button), UIUtil.CWNFont.NEVIS, this);
			UIUtil.setFont((Button)findViewById(R.id.block_btn), UIUtil.CWNFont.NEVIS, this);
			UIUtil.setFont((TextView)findViewById(R.id.connect_txt), UIUtil.CWNFont.NEVIS, this);
			UIUtil.setFont(mRecsTitle, UIUtil.CWNFont.NEVIS, this);
			UIUtil.setFont(mMoreRecs, UIUtil.CWNFont.MUSEO_500_SANS, this);
		} catch(Exception e){
			Logger.error("", e);
		}
	}
	
	/**
	 * Redraws everything from mUser. Any exception, such as a null mUser, is logged and leaves the
	 * rest of the screen as it was.
	 */
	private void updateUI(){
		try{
			findViewById(R.id.profile_main_content).setVisibility(View.VISIBLE);
			setHeader(mUser.getFullName().toUpperCase());
			// The common-events line shows only when the user has at least one shared event.
			mCommonEvents.setVisibility(mUser.getCommonEvents() != null && mUser.getCommonEvents().length() > 0 ? View.VISIBLE : View.GONE);
			
			if(mUser.getCommonEvents() != null && mUser.getCommonEvents().length() > 0)
				mCommonEvents.setText(mUser.getCommonEventsHeadline());
			
			mName.setText(mUser.getFullName().toUpperCase());
			RemoteImageLoader.loadImage(mUser.getImage(), mUserImg, this);
			mTitle.setText(mUser.getHeadline());
			mBlurb.setText(mUser.getBlurb());
			mLastSeen.setText(mUser.getLastSeen().toUpperCase());
			
			ProfileUtil util = new ProfileUtil(this, mUser);
	        util.populateFields(mSectionsHolder);
			// The 2 matches the threshold below, where the more-recommendations link appears only
			// when there are more than 2.
			util.populateRecommendations(mRecsHolder, 2);
			if(mUser.getRecommendations().size() > 0)
				mRecsTitle.setText(String.format(getResources().getString(R.string.recommendations), mUser.getRecommendations().size()));
			
			findViewById(R.id.more_recs).setVisibility(mUser.getRecommendations().size() > 2 ? View.VISIBLE : View.INVISIBLE);			
			if(mUser.getRecommendations().size() > 2){
				// The label counts the recommendations beyond the first two. For example, 5 gives
				// 3, formatted with the plural string, and 3 gives 1, which uses the singular
				// string.
				String moreRecsLabel = mUser.getRecommendations().size() - 2 != 1 ? String.format(getResources().getString(R.string.more_recs_multiple), mUser.getRecommendations().size() - 2) : getResources().getString(R.string.more_recs_one);	
				mMoreRecs.setText(moreRecsLabel);
			}
			
			util.populateCommonalities(mCommonHolder);
			mChart.setAttributes(mUser.getAttributes());
			// The rating is scaled and truncated, so 0.87 becomes "87%" and 0.999 becomes "99%".
			mChart.setTotalPercent(String.format("%d%%", (int)(mUser.getOverallRating() * 100)));
			
			// Text from an active "connect_button" test overrides the label. Without a test, the
			// connect label is set only if the user has not been messaged; otherwise the layout's
			// own text stays.
			if(Insights.getTestByName("connect_button") != null){
				Logger.debug("Using test for Connect button. Text is: " + Insights.getTestByName("connect_button").getJSONObject("params").getString("text"));
				((Button)findViewById(R.id.msg_button)).setText(Insights.getTestByName("connect_button").getJSONObject("params").getString("text"));
			} else if(!mUser.getHaveMessaged()){
				((Button)findViewById(R.id.msg_button)).setText(getResources().getString(R.string.connect));
			}
			
			// The share section is visible only when neither flag shows a LinkedIn link and no
			// connection is pending.
			findViewById(R.id.share).setVisibility(!mLIConnected && !mUser.getConnectedOnLI() && !mUser.getPendingLIConnection() ? View.VISIBLE : View.GONE);
			UIUtil.fixDivider(findViewById(R.id.div));
		}catch(Exception error){
			Logger.error("updateUI", error);
		}
	}
	
	public void onMoreRecsClick(View v){
		try{
			Insights.addEvent("Profile More Recommendations Pressed", new String[] {KEY_USER_ID}, new String[] {"" + mUserId});
			Intent i = new Intent(this, MoreRecsActivity.class);
			// MoreRecsActivity receives only the id and the name, not the whole user.
			i.putExtra("id", mUser.getId());
			i.putExtra("name", mUser.getFullName());
			startActivity(i);
		} catch(Exception error){
			Logger.error("", error);
		}
	}
	
	/**
	 * A user already messaged goes straight to the conversation. Otherwise the whole user is
	 * serialized to JSON and ChooseConnectActivity is opened, and its OK result sets the messaged
	 * flag.
	 */
	public void onMessageClick(View v){
		if(mUser.getHaveMessaged()){
			Insights.addEvent("Profile Message Pressed", new String[] {KEY_USER_ID}, new String[] {"" + mUserId});
			AnalyticsUtil.logEvent("Profile", "Message Button Pressed", "Message");
			Intent i = new Intent(this, ConversationActivity.class);
			i.putExtra(ConversationActivity.KEY_USER_ID, mUser.getId());
			i.putExtra(ConversationActivity.KEY_USER_NAME, mUser.getFullName().toUpperCase());
			startActivity(i);
		}
		else{
			Insights.addEvent("Profile Connect Pressed", new String[] {KEY_USER_ID}, new String[] {"" + mUserId});
			AnalyticsUtil.logEvent("Profile", "Message Button Pressed", "Connect");
			Intent i = new Intent(this, ChooseConnectActivity.class);
			i.putExtra("user", new JSONSerializer().deepSerialize(mUser));
			startActivityForResult(i, CHOOSE_CONNECT);	
		}
	}
	
	/**
	 * Handles the hide-request reply by deleting the user's stored row and the matching
	 * conversation summary.
	 */
	private IRequestHandler mHideHandler = new AbstractRequestHandler(){

		@Override
		public void consumeData(JSONObject jsonResponse) {
			try {
				UsersDBHelper helper = new UsersDBHelper(ProfileActivity.this);
				helper.deleteUser(mUser.getId());
				SharedPrefsManager prefs = new SharedPrefsManager(ProfileActivity.this);
				ArrayList<IThreadSummary> summaries = prefs.getThreadSummaries();
				IThreadSummary summary = new ThreadSummary();
				// The probe carries only the other user, so finding the stored entry depends on
				// how ThreadSummary compares entries. A result of -1 means there is nothing to
				// remove and the prefs are left untouched.
				summary.setOtherUser(mUser);
				
				int i = summaries.indexOf(summary);
				
				if(i > -1){
					summaries.remove(i);
					prefs.saveThreadSummaries(summaries);
				}
			} catch (Exception e) {
				Logger.error("", e);
			}
		
		}
		
		@Override
		public void onComplete(){
			// The broadcast carries the blocked id so that listeners can drop this user; the
			// profile screen then closes.
			Intent i = new Intent(BLOCKED_USER_INTENT);
			i.putExtra(KEY_USER_ID, mUserId);
			sendBroadcast(i);
			finish();
		}
	};
	
	/**
	 * Asks for confirmation first; only the positive button shows the info banner and sends the
	 * hide request.
	 */
	public void onBlockClick(View v){
		AnalyticsUtil.logEvent("Profile", "Block Button Pressed");
		new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.block_user))
		.setMessage(getResources().getString(R.string.block_user_warning))
		.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mBannerManager.toggleView(IBannerAnimationManager.eType.INFO, true);
				AnalyticsUtil.logEvent("Profile", "Blocked User");
				Insights.addEvent("Profile Block User Pressed", new String[] {KEY_USER_ID}, new String[] {"" + mUserId});
				IRequestSender sender = new RequestSender();
				sender.send(new HideUserRequest(mUser), mHideHandler, ProfileActivity.this);
			}
		})
		.show();
	}
	
	public void onLIConnectClick(View v){
		Insights.addEvent("Profile LinkedIn Connect Pressed", new String[] {KEY_USER_ID}, new String[] {"" + mUserId});
		// SendMessageActivity gets the serialized user plus the li_connect flag; an OK result
		// marks the connection pending.
		Intent i = new Intent(this, SendMessageActivity.class);
		i.putExtra("user_data", new JSONSerializer().deepSerialize(mUser));
		i.putExtra("li_connect", true);
		startActivityForResult(i, LINKED_IN_CONNECT);
	}
		
	public void onCommonEventsClick(View v){
		Insights.addEvent("Profile Common Event Pressed", new String[] {KEY_USER_ID}, new String[] {"" + mUserId});
		Intent i = new Intent(this, CommonEventsActivity.class);
		// The events are passed in their string form, together with the name for the next screen.
		i.putExtra("events", mUser.getCommonEvents().toString());
		i.putExtra("name", mUser.getFullName());
		startActivity(i);
	}
	
	
	
	/**
	 * Handles the profile reply: it swaps in the fresh user, stores it, and redraws.
	 */
	private IRequestHandler mGetProfileHandler = new AbstractRequestHandler(){
			
		@Override
		public void consumeData(JSONObject jsonResponse) {
			try{
				User u = new User(jsonResponse);
				// A parsed id of 0 is treated as no usable profile, so the cached mUser stays as
				// it is.
				if(u.getId() != 0){
					if(mUser != null) {
						// Copies the match data over from the cached copy so that it survives the
						// replacement.
						u.setMatchData(mUser.getMatchData());
					}
					mUser = u;
					UsersDBHelper usersHelper = new UsersDBHelper(ProfileActivity.this);
					// Deleting first and then inserting replaces the stored row instead of adding
					// a second one.
					usersHelper.deleteUser(mUser.getId());
					usersHelper.insertUser(mUser);
					Logger.debug("inserted the new profile into db??");
				}
			}catch(Exception e){
				Logger.error("", e);
			}
				
			
		}
		@Override
		public void onComplete(){
			// Hides any banner and redraws even when no new profile arrived; if mUser is still
			// null, the failure is logged inside updateUI.
			mBannerManager.toggleView(IBannerAnimationManager.eType.ANY, false);
			updateUI();
		}
	};
}
