/*
 * Shows the user's match bubbles in a list header above a list of matches already seen, and
 * manages the flow around them. On create it builds the views, creates a match queue and a seen
 * queue, and finds a location. The location comes from a fresh cached fix, a new fix with a
 * timeout, or an address the user types, and it initializes the match queue. A loading animation
 * runs until both the seen queue and the matches view report that they are ready; whichever
 * finishes second calls stopAnimation, which fills the list. matchViewClicked records a match as
 * clicked, moves it to the top of the list and stores it in the database, and closing the detail
 * swaps in the next match. Viewed matches are sent on destroy, and a broadcast receiver drops
 * blocked users from the list.
 */
package com.ixnovio.canwenetwork;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnovio.canwenetwork.activities.impl.ConversationActivity;
import com.ixnovio.canwenetwork.adapters.MatchesListAdapter;
import com.ixnovio.canwenetwork.banners.IBannerAnimationManager;
import com.ixnovio.canwenetwork.db.UsersDBHelper;
import com.ixnovio.canwenetwork.matches.IMatchQueue;
import com.ixnovio.canwenetwork.matches.IMatchesSeenQueue;
import com.ixnovio.canwenetwork.matches.impl.MatchQueue;
import com.ixnovio.canwenetwork.matches.impl.MatchesSeenQueue;
import com.ixnovio.canwenetwork.model.CurrentUser;
import com.ixnovio.canwenetwork.model.MatchData;
import com.ixnovio.canwenetwork.model.User;
import com.ixnovio.canwenetwork.network.impl.RequestSender;
import com.ixnovio.canwenetwork.ui.BrainAnimation;
import com.ixnovio.canwenetwork.ui.CWNProgDialog;
import com.ixnovio.canwenetwork.utils.LocationHelper;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.canwenetwork.utils.MatchesViewUtil;
import com.ixnovio.canwenetwork.utils.RemoteImageLoader;
import com.ixnovio.canwenetwork.utils.SharedPrefsManager;
import com.ixnovio.canwenetwork.utils.UIUtil;
import com.ixnovio.insights.Insights;
import com.google.android.gcm.GCMRegistrar;

import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Relies on state from AbstractSlidingMenuActivity, namely mNotifsHelper, mMenuOpen,
 * mBannerManager, mShowLoadingBanner and setMainContent.
 */
public class MatchesActivity extends AbstractSlidingMenuActivity {

	/**
	 * Request code for the system location settings screen; on return getUserLocation runs again
	 * whatever the result code.
	 */
	private static final int ENABLE_LOCATION_SERVICES = 1001;
	/**
	 * Request code for ChooseConnectActivity; RESULT_OK marks the clicked user as messaged, so the
	 * next onConnectClick opens a conversation instead.
	 */
	private static final int CHOOSE_CONNECT = 200;
	/**
	 * Milliseconds to wait for a fresh fix before falling back to the address prompt, so 10
	 * seconds.
	 */
	private static final int FRESH_LOCATION_TIMEOUT = 10000;
	/**
	 * Sender id passed to GCMRegistrar.register when the device has no registration id.
	 */
	public static String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	/**
	 * Backing list shared with mMatchesAdapter; changes need notifyDataSetChanged to reach the
	 * screen.
	 */
	private ArrayList<User> mCurrentMatches = new ArrayList<User>();
	private ListView mMatchesListView;
	private MatchesListAdapter mMatchesAdapter;
	private LocationManager mLocManager;
	/**
	 * Stays null until a cached or fresh fix arrives; the timeout runnable uses that null to
	 * decide whether to prompt for an address.
	 */
	private Location mLastLocation;
	private IMatchQueue mMatchQueue;
	private User mClickedUser;
	/**
	 * Bubble index handed to swapMatchToSkip when the detail closes, so that slot gets the next
	 * match.
	 */
	private int mClickedMatchIndex;
	private MatchesViewUtil mMatchesViewUtil;
	private CurrentUser mCurrentUser;
	/**
	 * Both stay empty until GeocodeLocationTask finishes, and matchViewClicked copies whatever
	 * value they hold at click time.
	 */
	private String mMyCity = "";
	private String mMyState = "";
	/**
	 * Gets one entry per click, so a match clicked twice appears twice; the whole list is sent in
	 * onDestroy.
	 */
	private ArrayList<User> mViewedMatches = new ArrayList<User>();
	private BrainAnimation mBrainAnimView;
	private CWNProgDialog mDialog;
	private MatchesSeenQueue mSeenQueue;
	/**
	 * Readiness flags for the two callbacks; stopAnimation runs only once both are true.
	 */
	private boolean mMatchesSeenInitialized = false;
	private boolean mMatchesViewInitialized = false;
	private View mHeaderView;
	/**
	 * True from matchViewClicked until onCloseDetailClick, and it makes back press close the
	 * detail instead of leaving.
	 */
	private boolean mMatchDetailOpen;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// Fields such as the callbacks are initialized at construction, so they already exist
			// when initializeViews and MatchesSeenQueue receive them.
			setMainContent(R.layout.matches_activity);
			initializeViews();

			mMatchQueue = new MatchQueue(this, new RequestSender());
			mSeenQueue = new MatchesSeenQueue(this, mMatchesSeenCompleteCallback);

			// Must follow the creation of mMatchQueue, because a fresh cached location calls
			// mMatchQueue.init at once.
			getUserLocation();

			// Registered here and unregistered in onDestroy.
			IntentFilter blockedUserFilter = new IntentFilter("com.ixnovio.canwenetwork.blockeduser");
			registerReceiver(mUserBlockedReceiver, blockedUserFilter);

			// When loading ends, the seen queue reports through mMatchesSeenCompleteCallback,
			// which is one half of the condition for stopAnimation.
			mSeenQueue.init(new UsersDBHelper(this));
			Insights.startSession("CANWE_NETWORK", null, 20, this);
			Insights.addEvent("Page View - Matches");
			mShowLoadingBanner = false;
			registerGCM();
		} catch(Exception error) {
			Logger.error("MatchesActivity_onCreate", error);
		}
	}

	@Override
	public void onBackPressed() {
		// The order is: a visible notifications panel or open menu gets default handling, then an
		// open detail is closed while staying here, and only otherwise the Insights session ends
		// and the activity leaves.
		try {
			if(mNotifsHelper.isVisible() || mMenuOpen)
				super.onBackPressed();
			else {
				if(mMatchDetailOpen) {
					onCloseDetailClick(null);
				} else {
					Insights.stopSession();
					super.onBackPressed();
				}
			}
		} catch(Exception e) {
			Logger.error("onBackPressed", e);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		try {
			// Sends only when at least one match was clicked during this activity's life.
			if(mViewedMatches.size() > 0) 
				mMatchQueue.sendMatchesSeen(getViewedMatches());
			
			unregisterReceiver(mUserBlockedReceiver);
			
		} catch (Exception e) {
			Logger.error("onDestroy", e);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		try {
			// The result code is not checked, so returning from settings with location still off
			// shows the alert again.
			if(requestCode == ENABLE_LOCATION_SERVICES) {
				getUserLocation();
			} else if(requestCode == CHOOSE_CONNECT && resultCode == Activity.RESULT_OK) {
				// mClickedUser was set by matchViewClicked before the connect screen was started.
				mClickedUser.setHaveMessaged(true);
			}
			
		} catch (Exception e) {
			Logger.error("onActivityResult", e);
		}
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The header's animation starts once the window exists; stopAnimation hides it later.
		mBrainAnimView.show();
	}

	private void initializeViews() {

		try {
			mMatchesListView = (ListView) findViewById(R.id.matches_list);
			// The header becomes list position 0, so every adapter index is the list position
			// minus one.
			View header = getLayoutInflater().inflate(R.layout.matches_list_header, null);
			mHeaderView = header.findViewById(R.id.match_view);
			mBrainAnimView = new BrainAnimation(this, (RelativeLayout) header.findViewById(R.id.loading_animation));
			mMatchesViewUtil = new MatchesViewUtil(mHeaderView, this, mMatchesViewInitCallback);
			mMatchesAdapter = new MatchesListAdapter(this, mCurrentMatches);
			mMatchesListView.addHeaderView(header);
			mMatchesListView.setAdapter(mMatchesAdapter);
			mMatchesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position,
						long id) {

					// Position 0 is the header and is ignored; for example, position 3 opens
					// adapter item 2. The logged index is the raw list position.
					if(position > 0) {
					
						Insights.addEvent("Match History Profile Pressed", 
							new String[]{"user_id", "index"}, 
							new String[]{"" + mMatchesAdapter.getItem(position - 1).getId(), "" + position});	
						Intent i = new Intent(MatchesActivity.this, ProfileActivity.class);
						// the 1 here represents the list header view
						i.putExtra("user_id", mMatchesAdapter.getItem(position - 1).getId());
						startActivity(i);
						
					}
				}
			});

			setupFonts();

			// Uses the night background from 19:00 through 06:59; for example, 06:30 and 19:00 use
			// night, while 07:00 to 18:59 keep the default.
			if(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 7 
					|| Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 19)
				((ImageView) mHeaderView.findViewById(R.id.match_view_bg)).setImageResource(R.drawable.match_bg_night);
		} catch(Exception error) {
			Logger.error("initializeViews", error);
		}
	}
	
	private void setupFonts() {
		try {
			((TextView) findViewById(R.id.empty_text)).setText(getResources().getString(R.string.loading_matches));
			UIUtil.setFont((TextView) findViewById(R.id.empty_text), UIUtil.CWNFont.MUSEO_500_SANS, MatchesActivity.this);
			UIUtil.setFont((TextView) findViewById(R.id.match_detail_info), UIUtil.CWNFont.MUSEO_500_SANS, MatchesActivity.this);
			UIUtil.setFont((TextView) findViewById(R.id.match_name), UIUtil.CWNFont.MUSEO_700_SANS, MatchesActivity.this);
			UIUtil.setFont((TextView) findViewById(R.id.match_title), UIUtil.CWNFont.MUSEO_500_SANS_IT, MatchesActivity.this);
			UIUtil.setFont((TextView) findViewById(R.id.common_events), UIUtil.CWNFont.MUSEO_500_SANS, MatchesActivity.this);
			UIUtil.setFont((TextView) findViewById(R.id.match_blurb), UIUtil.CWNFont.MUSEO_500_SANS, MatchesActivity.this);
			UIUtil.setFont((TextView) findViewById(R.id.match_distance), UIUtil.CWNFont.FUTURA, MatchesActivity.this);	
			UIUtil.setFont((TextView) findViewById(R.id.profile_button), UIUtil.CWNFont.NEVIS, MatchesActivity.this);
			UIUtil.setFont((TextView) findViewById(R.id.connect_button), UIUtil.CWNFont.NEVIS, MatchesActivity.this);
		} catch(Exception e) {
			Logger.error("", e);
		}
	}

	public void initializeMatchesView(ArrayList<User> matches) {
		try {
			mMatchesViewUtil.initializeMatchesView(matches);
		} catch(Exception e) {
			Logger.error("", e);
		}
	}

	/**
	 * Builds MatchData with coordinates and accuracy only when a location is known, and always
	 * with the date and the current city and state.
	 */
	public void matchViewClicked(int index, User match) {
		try {

			Insights.addEvent("Match Bubble Pressed", 
				new String[]{"user_id"}, 
				new String[]{"" + match.getId()});	

			mClickedMatchIndex = index;
			mClickedUser = match;
			MatchData matchData = new MatchData();

			if(mLastLocation != null) {			
				matchData.setAccuracy(mLastLocation.getAccuracy());
				matchData.setLat(mLastLocation.getLatitude());
				matchData.setLng(mLastLocation.getLongitude());
			}

			matchData.setMatchDate(new Date());
			matchData.setCity(mMyCity);
			matchData.setState(mMyState);
			match.setMatchData(matchData);

			mMatchDetailOpen = true;
			// remove relies on User equality, so an existing entry is moved to index 0 rather than
			// duplicated; a match not in the list is simply inserted at the top.
			mCurrentMatches.remove(match);
			mCurrentMatches.add(0, match);
			mMatchesAdapter.notifyDataSetChanged();
			mViewedMatches.add(match);
			// The database write runs off the UI thread.
			new SaveUserToDBTask(match).execute();
		} catch(Exception e) {
			Logger.error("", e);
		}
	}

	public void profileImageClick(View v) {
		try {
			Insights.addEvent("Matches Own Profile Photo Pressed");
			Intent i = new Intent(this, MyProfileActivity.class);
			// These flags bring an existing MyProfileActivity to the front instead of stacking
			// another one.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); 
			startActivity(i);
		} catch(Exception e) {
			Logger.error("", e);
		}
	}

	public void onProfileClick(View v) {
		try {

			Insights.addEvent("Profile Summary View Profile Pressed", 
				new String[]{"user_id"}, 
				new String[]{"" + mClickedUser.getId()});	

			Intent intent = new Intent(this, ProfileActivity.class);
			intent.putExtra("user_id", mClickedUser.getId());
			startActivity(intent);
		} catch(Exception e) {
			Logger.error("onProfileClick", e);
		}
	}

	public void onConnectClick(View v) {
		// Only Resources.NotFoundException is caught here, so any other exception propagates to
		// the caller.
		try {
			
			// Users already messaged go straight to the conversation; the rest go through
			// ChooseConnectActivity.
			if(mClickedUser.getHaveMessaged()) {
				
				Insights.addEvent("Profile Summary Message Pressed", 
					new String[]{"user_id"}, 
					new String[]{"" + mClickedUser.getId()});	
				
			Intent i = new Intent(this, ConversationActivity.class);
            i.putExtra(ConversationActivity.KEY_USER_ID, mClickedUser.getId());
            i.putExtra(ConversationActivity.KEY_USER_NAME, mClickedUser.getFullName());
            startActivity(i);
			} else {
			
				Insights.addEvent("Profile Summary Connect Pressed", 
							new String[]{"user_id"}, 
							new String[]{"" + mClickedUser.getId()});	

			Intent i = new Intent(this, ChooseConnectActivity.class);
			// The whole user object graph is sent as a JSON string extra.
			i.putExtra("user", new JSONSerializer().deepSerialize(mClickedUser));
			startActivityForResult(i, CHOOSE_CONNECT);
		    }
			
		} catch(Resources.NotFoundException e) {
			Logger.error("onConnectClick", e);
		}
	}
	
	/**
	 * Only records the event.
	 */
	public void spiderGraphClick (View v) {
		
		try {
			Insights.addEvent("Profile Summary Spidergraph Pressed", 
						new String[]{"user_id"}, 
						new String[]{"" + mClickedUser.getId()});	
			
		} catch(Resources.NotFoundException e) {
			Logger.error("onConnectClick", e);
		}
		
		
		
	}
	
	/**
	 * Also called with a null view from back press and the block receiver. It hides the empty
	 * holder, refreshes the list and replaces the clicked bubble with mMatchQueue's next match.
	 */
	public void onCloseDetailClick(View v) {
		try {
			
			Insights.addEvent("Profile Summary Closed", 
				new String[]{"user_id"}, 
				new String[]{"" + mClickedUser.getId()});	
	
			findViewById(R.id.empty_holder).setVisibility(View.GONE);
			mMatchesAdapter.notifyDataSetChanged();
			mMatchesViewUtil.swapMatchToSkip(mClickedMatchIndex, mMatchQueue.getNextMatch());
			mMatchDetailOpen = false;
		} catch(Exception error) {
			Logger.error("", error);
		}
	}

	/**
	 * Has no try block, so exceptions such as a null mClickedUser propagate.
	 */
	public void onCommonEventsClick(View v) {
		
		Insights.addEvent("Profile Summary Common Event Pressed", 
			new String[]{"user_id"}, 
			new String[]{"" + mClickedUser.getId()});	
		
		Intent i = new Intent(this, CommonEventsActivity.class);
		// Common events are passed as their toString form.
		i.putExtra("events", mClickedUser.getCommonEvents().toString());
		i.putExtra("name", mClickedUser.getFullName());
		startActivity(i);
	}

	public void onFadeClick(View v) { }

	public void setCurrentUser(CurrentUser user) {
		mCurrentUser = user;
	}

	public boolean seenQueueHasMoreMatches() {
		return mSeenQueue.hasMoreMatches();
	}
	
    public ArrayList<User> getViewedMatches() {
    	return mViewedMatches;
    }
    
    public ArrayList<User> getUntappedMatches() {
    	return mMatchesViewUtil.getUntappedUsers();
    }

	/**
	 * Takes one of three paths. If network location is off, it shows the alert. If the best cached
	 * fix is fresh enough, it uses it at once. Otherwise it requests a fresh fix with a timeout.
	 */
	private void getUserLocation() {
		try {

			mLocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if(!LocationHelper.networkLocationEnabled(mLocManager)) {
				showLocationAlert();
			} else {

				Location location = LocationHelper.getBestCachedLocation(mLocManager);

				if(location != null
						&& LocationHelper.isLocationFreshEnough(location)) {

					mLastLocation = location;
					
					// geocode the location and get the city and state
					new GeocodeLocationTask().execute();
					// Starts matching straight away while geocoding runs in parallel, so the city
					// and state may still be empty for early clicks.
					mMatchQueue.init(mLastLocation);
				} else { 

					mDialog = CWNProgDialog.show(this, "", 
							getResources().getString(R.string.finding_location), true, true);
					LocationHelper.getFreshLocation(mLocManager, mLocationListener);
					
					// The Handler posts to the UI thread. After FRESH_LOCATION_TIMEOUT, if no fix
					// has arrived, it dismisses the dialog, asks for an address and stops updates;
					// if the listener already ran, it only logs.
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							// if no location arrived in time, show the address entry
							if(mLastLocation == null) {
								mDialog.dismiss();
								showAddressPrompt();
								mLocManager.removeUpdates(mLocationListener);
							} else
								Logger.debug("We are clear for landing");
						}
					}, FRESH_LOCATION_TIMEOUT);
				}
			}
		} catch(Exception error) {
			Logger.error("getUserLocation", error);
		}
	}

	/**
	 * OK opens system location settings under ENABLE_LOCATION_SERVICES; Cancel falls back to the
	 * address prompt.
	 */
	private void showLocationAlert() {
		try {

			AlertDialog alertDialog = new AlertDialog.Builder(this)
			.setPositiveButton(getResources().getString(R.string.ok), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivityForResult(intent, ENABLE_LOCATION_SERVICES);
					dialog.dismiss();
				}
			})
			.setNegativeButton(getResources().getString(R.string.cancel), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					showAddressPrompt();
				}
			}).create();
			alertDialog.setTitle(getResources().getString(R.string.enable_prompt_title));
			alertDialog.setMessage(getResources().getString(R.string.enable_prompt_msg));
			alertDialog.show();
		} catch (Exception error) {
			Logger.error("showLocationAlert", error);
		}
	}

	/**
	 * Has only a positive button. Non-empty text initializes the match queue from the address
	 * string; empty text shows a toast and opens a new prompt, repeating until something is
	 * entered.
	 */
	private void showAddressPrompt() {
		try {

			final EditText input = (EditText) getLayoutInflater().inflate(R.layout.enter_location_edit_text, null);
			AlertDialog alertDialog = new AlertDialog.Builder(this)
			.setPositiveButton(getResources().getString(R.string.loc_prompt_btn), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
					String addy = input.getText().toString();

					if(addy.length() > 0) 
						mMatchQueue.init(addy);
					else {
						Toast.makeText(
								MatchesActivity.this, 
								getResources().getString(R.string.enter_address), 
								Toast.LENGTH_SHORT)
								.show();
						showAddressPrompt();
					}
				}
			})
			.create();
			alertDialog.setTitle(getResources().getString(R.string.loc_prompt_title));
			alertDialog.setMessage(getResources().getString(R.string.loc_prompt_msg));
			// Adds padding around the input field inside the dialog.
			alertDialog.setView(input, 10, 0, 10, 20);
			alertDialog.show();
		} catch (Exception error) {
			Logger.error("showAddressPrompt", error);
		}
	}

	/**
	 * Replaces any stored row for the user's id by deleting and then inserting, so repeated clicks
	 * on the same match leave one row.
	 */
	private class SaveUserToDBTask extends AsyncTask<Void, Void, Void> {

		private User mUser;

		public SaveUserToDBTask(User user) {
			try {
				mUser = user;
			} catch(Exception e) {
				Logger.error("SaveUserToDBTask", e);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// A new helper is created for each run, using the application context.
				UsersDBHelper helper = new UsersDBHelper(getApplicationContext());

				if(helper.userExists(mUser.getId())) {
					Logger.debug("deleting user before insertion");
					helper.deleteUser(mUser.getId());
				}

				helper.insertUser(mUser);
			} catch(Exception e) {
				Logger.error("SaveUserToDBTask_doInBackground", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			super.onPostExecute(param);
		}
	}

	/**
	 * Reads mLastLocation when it runs in the background and keeps only the first address.
	 */
	private class GeocodeLocationTask extends AsyncTask<Void, Void, Void> {

		public GeocodeLocationTask() { }

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
				// Asks the geocoder for at most one result.
				List<Address> addresses = geocoder.getFromLocation(mLastLocation.getLatitude(),
						mLastLocation.getLongitude(), 1);

				if(addresses != null && addresses.size() > 0) {
					Address addy = addresses.get(0);
					Logger.debug("addy from geocode: " + addy);

					// These fields are written on the background thread and read in onPostExecute
					// on the UI thread. A result without locality or admin area leaves that one empty.
					mMyCity = null == addy.getLocality() ? "" : addy.getLocality();
					mMyState = null == addy.getAdminArea() ? "" : addy.getAdminArea();
				}
			} catch(Exception e) {
				Logger.error("GeocodeLocationTask_doInBackground", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			super.onPostExecute(param);

			try {
				TextView cityState = ((TextView)findViewById(R.id.city_state));
				// Joins the city and state with a comma; if geocoding found nothing, both are
				// empty and the text is ", ".
				cityState.setText(String.format("%s, %s", mMyCity, mMyState));
				cityState.setIncludeFontPadding(false);
				UIUtil.setFont(cityState, UIUtil.CWNFont.MUSEO_500_SANS, MatchesActivity.this);

			} catch(Exception e) {
				Logger.error("GeocodeLocationTask_onPostExecute", e);
			}
		}
	}

	/**
	 * Hides every banner and then the brain animation. Only after the hide finishes does the
	 * callback reveal the header views and load the first set from the seen queue into the list.
	 */
	private void stopAnimation() {

		try {
			mBannerManager.toggleView(IBannerAnimationManager.eType.ANY, false);
			mBrainAnimView.hide(new BrainAnimation.Callback() {

				@Override
				public void onCallback() {
					try {

						mHeaderView.findViewById(R.id.profile_image).setVisibility(View.VISIBLE);
						mHeaderView.findViewById(R.id.profile_image_border).setVisibility(View.VISIBLE);
						mHeaderView.findViewById(R.id.match_arms_container).setVisibility(View.VISIBLE);
						mHeaderView.findViewById(R.id.circles_container).setVisibility(View.VISIBLE);

						List<User> matches = mSeenQueue.getNextSet();
						// Appends to the shared list, and setList then hands that same list back
						// to the adapter.
						mCurrentMatches.addAll(matches);
						mMatchesAdapter.setList(mCurrentMatches);

						if(matches.size() > 0) 
							findViewById(R.id.empty_holder).setVisibility(View.GONE);
						else 
							((TextView) findViewById(R.id.empty_text)).setText(
									getResources().getString(R.string.matched_view_no_matches));

						((ImageView) findViewById(R.id.profile_image)).setImageResource(R.drawable.profile_pic_default);
						// The default picture shows until RemoteImageLoader replaces it with the
						// user's image.
						RemoteImageLoader.loadImage(mCurrentUser.getImage(), (ImageView) findViewById(R.id.profile_image), MatchesActivity.this);						
					} catch(Exception e) {
						Logger.error("", e);
					}
				}
			});

		} catch(Exception e) {
			Logger.error("", e);
		}
	}

	/**
	 * The two callbacks mirror each other: each sets its own flag and calls stopAnimation only if
	 * the other flag is already set, so the second to finish starts it.
	 */
	private IMatchesSeenQueue.IInitializedCallback mMatchesSeenCompleteCallback = new IMatchesSeenQueue.IInitializedCallback() {

		@Override
		public void onInit() {
			Logger.debug("matches seen initialized");
			mMatchesSeenInitialized = true;
			if(mMatchesViewInitialized)
				stopAnimation();
		}
	};

	private IMatchesSeenQueue.IInitializedCallback mMatchesViewInitCallback = new IMatchesSeenQueue.IInitializedCallback() {

		@Override
		public void onInit() {
			Logger.debug("matches view initialized");
			mMatchesViewInitialized = true;				
			if(mMatchesSeenInitialized)
				stopAnimation(); 
		}
	};

	// removes a blocked user from the current matches
	private BroadcastReceiver mUserBlockedReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			try {
				
				// A placeholder User holding only the id is used to find the entry to remove, so
				// removal depends on how User equality is defined. If the extra is missing, the id
				// is -1. An open detail view is then closed, which also swaps in the next match.
				Long userId = intent.getLongExtra("user_id", -1);
				User fakeUser = new User();
				fakeUser.setId(userId);
				// An id of -1 matches no entry unless a User with that id exists, so the removal
				// then changes nothing.
				mCurrentMatches.remove(fakeUser);
				mMatchesAdapter.notifyDataSetChanged();
				if(mMatchDetailOpen)
					onCloseDetailClick(null);
								
			} catch (Exception error) {
				Logger.error("", error);
			}
		}
	};

	/**
	 * Appends the seen queue's next set and refreshes only when the set is non-empty.
	 */
	public void getNextUserSet() {
		try {

			List<User> matches = mSeenQueue.getNextSet();
			
			if(matches.size() > 0) {
				
				mCurrentMatches.addAll(matches);
				mMatchesAdapter.notifyDataSetChanged();
				
			}
			
		} catch(Exception e) {
			Logger.error("EveryoneActivity_getNextUserSet", e);
		}
	}

	/**
	 * Uses only the first fix: it stores it, geocodes it, initializes the match queue and removes
	 * itself.
	 */
	private LocationListener mLocationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) { }

		@Override
		public void onProviderEnabled(String provider) { }

		@Override
		public void onProviderDisabled(String provider) { }

		@Override
		public void onLocationChanged(Location location) {
			try {
				// mDialog is set before this listener is registered in getUserLocation, so it is
				// not null here.
				if(mDialog.isShowing())
					mDialog.dismiss();

				mLastLocation = location;
				new GeocodeLocationTask().execute();
				mMatchQueue.init(mLastLocation);
				mLocManager.removeUpdates(this);
			} catch(Exception e) {
				Logger.error("onLocationChanged", e);
			}
		}
	};
	
	/**
	 * Depends on User equality; if an exception occurs, it logs it and returns false.
	 */
	public boolean currentMatchesContainsUser(User user) {
		boolean result = false;
		
		try {
			result = mCurrentMatches.contains(user);
		} catch(Exception e) {
			Logger.error("currentMatchesContainsUser", e);
		}
		
		return result;
	}
	
    /**
     * Skipped entirely when the shared preferences flag says GCM is registered. Otherwise it
     * checks the device and manifest and registers only when GCMRegistrar holds no registration
     * id.
     */
    private void registerGCM() {
        try {
        	
            SharedPrefsManager manager = new SharedPrefsManager(this);
            
            if(!manager.getGCMRegistered()) {
            
            GCMRegistrar.checkDevice(getApplicationContext());
            GCMRegistrar.checkManifest(getApplicationContext());
            final String regId = GCMRegistrar.getRegistrationId(getApplicationContext());
            Logger.debug("GCM regId " + regId);
            if (regId.equals("")) {
                GCMRegistrar.register(getApplicationContext(), GCM_SENDER_ID);
            } else {
                Logger.debug("Already registered");
            }
            }
        } catch (Exception e) {
            Logger.error("", e);
        }
    }
}
