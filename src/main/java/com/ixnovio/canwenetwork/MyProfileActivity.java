/*
 * Shows the signed-in user's profile and lets them edit the blurb and the visibility of fields and
 * recommendations. The user is read from shared preferences on a background task, then updateUI
 * fills the views; mUser is the one instance all steps share. The edit button drives setEditing,
 * which snapshots visibilities into mUserCopy on entry and, on leaving, either restores them on
 * cancel or saves the blurb and sends an update request whose handler writes mUser back to
 * preferences. The refresh button sends a refresh request and, once it completes, a get-user
 * request whose reply replaces mUser, is stored and is redrawn.
 */
package com.ixnovio.canwenetwork;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnovio.canwenetwork.banners.IBannerAnimationManager;
import com.ixnovio.canwenetwork.model.CurrentUser;
import com.ixnovio.canwenetwork.model.Field;
import com.ixnovio.canwenetwork.model.Recommendations;
import com.ixnovio.canwenetwork.myprofile.IUserFieldView;
import com.ixnovio.canwenetwork.myprofile.impl.UserFieldView;
import com.ixnovio.canwenetwork.myprofile.impl.UserRecommendationsView;
import com.ixnovio.canwenetwork.network.IRequest;
import com.ixnovio.canwenetwork.network.IRequestHandler;
import com.ixnovio.canwenetwork.network.IRequestSender;
import com.ixnovio.canwenetwork.network.impl.AbstractRequestHandler;
import com.ixnovio.canwenetwork.network.impl.GetUserRequest;
import com.ixnovio.canwenetwork.network.impl.RefreshUserRequest;
import com.ixnovio.canwenetwork.network.impl.RequestSender;
import com.ixnovio.canwenetwork.network.impl.UpdateUserRequest;
import com.ixnovio.canwenetwork.utils.AnalyticsUtil;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.canwenetwork.utils.RemoteImageLoader;
import com.ixnovio.canwenetwork.utils.SharedPrefsManager;
import com.ixnovio.canwenetwork.utils.UIUtil;
import com.ixnovio.insights.Insights;
import com.flurry.android.FlurryAgent;

import flexjson.JSONSerializer;

import java.util.ArrayList;

import org.json.JSONObject;

public class MyProfileActivity extends AbstractSlidingMenuActivity {	
	private TextView mNameView, mTitleView, mBlurbView, mMoreRecs, mEditInfo;
	private EditText mBlurbViewInput;
	private ImageView mImageView, mQuoteIcon;	
	private LinearLayout mRecsHolder, mSectionsHolder;
	/**
	 * Views whose edit mode setEditing toggles: the field views, then the recommendations view
	 * last. Both populate methods append to this list, so it must be cleared before
	 * populateRecommendations runs, or the recommendations entry appears twice.
	 */
	private ArrayList<IUserFieldView> mUserFieldViews = new ArrayList<IUserFieldView>();
	
	/**
	 * Set by GetCurrentUserTask and replaced by mGetUserHandler after a refresh; setEditing and
	 * restoreCurrentUser change it in place.
	 */
	private CurrentUser mUser;
	/**
	 * Holds only the recommendation and field visibilities, taken when editing starts, not a full
	 * user.
	 */
	private CurrentUser mUserCopy;
	
	/**
	 * Used by the request handlers and the Flurry calls. onCreate runs before onStart, so it is
	 * set by then unless onCreate threw before the assignment.
	 */
	private Context mContext;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			setMainContent(R.layout.my_profile);
			
			Insights.startSession("CANWE_NETWORK", null, 20, this);
			Insights.addEvent("Page View - My Profile");
			
			mContext = this;
			setHeader(getResources().getString(R.string.header_profile));
			
			mImageView = (ImageView)findViewById(R.id.image);			
			mNameView = (TextView)findViewById(R.id.name);	
			mTitleView = (TextView)findViewById(R.id.title);	
			mBlurbView = (TextView)findViewById(R.id.blurb_text);
			mBlurbViewInput = (EditText)findViewById(R.id.blurb_text_input);
			mRecsHolder = (LinearLayout)findViewById(R.id.recs_holder);
			mMoreRecs = (TextView)findViewById(R.id.more_recs_label);
			mEditInfo = (TextView)findViewById(R.id.edit_info);
			mQuoteIcon = (ImageView)findViewById(R.id.quote);
			mSectionsHolder = (LinearLayout)findViewById(R.id.sections_holder);
			
			mDisplayNotifications = false;
			
			// Started before the rest of setup. Its onPostExecute is posted to the UI thread, so
			// it runs only after onCreate returns and every view field here has been assigned.
			new GetCurrentUserTask().execute();
			
			mEditInfo.setText(getResources().getString(R.string.my_profile_edit_blurb_heading) + "\n" + getResources().getString(R.string.my_profile_edit_blurb_sub_heading));	
			
			TextView tosCompliance = (TextView) findViewById(R.id.profile_tos);
			tosCompliance.setText(getResources().getString(R.string.linkedin_tos_compliance));

			
			// Fonts
			UIUtil.setFont(mNameView, UIUtil.CWNFont.MUSEO_700_SANS, this);
			UIUtil.setFont(mTitleView, UIUtil.CWNFont.MUSEO_500_SANS_IT, this);
			UIUtil.setFont(mBlurbView, UIUtil.CWNFont.MUSEO_500_SANS, this);
			UIUtil.setFont(mMoreRecs, UIUtil.CWNFont.MUSEO_500_SANS, this);
			UIUtil.setFont(mEditInfo, UIUtil.CWNFont.MUSEO_500_SANS, this);
			
			Button refresh = (Button)findViewById(R.id.refresh_btn);
			UIUtil.setFont(refresh, UIUtil.CWNFont.NEVIS, this);
			
			UIUtil.setFont(tosCompliance, UIUtil.CWNFont.MUSEO_500_SANS, this);
			
		} catch (Exception e) {
			Logger.error("MyProfileActivity_onCreate", e);
		}
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    
	    // Flurry
	    FlurryAgent.onStartSession(mContext, AnalyticsUtil.FLURRY_API_KEY);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Flurry
	    FlurryAgent.onEndSession(mContext);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// This screen shows no notifications: the edit button is reset on each resume, unless an
		// edit is under way and the button must stay the save button.
		if (!mEditing) toggleNotificationButton(false);		
	}

	@Override
	public void onBackPressed() {
		try {
			// Cancel editing on back if editing
			if (mEditing) {
				Insights.addEvent("Profile Edit Cancel Pressed");
				setEditing(false, true);
			} else {
				super.onBackPressed();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void updateUI() {		
		try {
			RemoteImageLoader.loadImage(mUser.getImage(), mImageView, this);
			mNameView.setText(mUser.getFullName().toUpperCase());
			mTitleView.setText(mUser.getHeadline());
			mBlurbView.setText(mUser.getBlurb());
			mBlurbViewInput.setText(mUser.getBlurb());
			
			// Fields are only rebuilt when there are some; with none, the views shown before go.
			if (mUser.getFields().size() > 0) {
				populateUserFields();
			} else {
				mSectionsHolder.removeAllViews();
				mUserFieldViews.clear();
			}
			
			// Runs after populateUserFields or the clear above, so mUserFieldViews holds no
			// earlier recommendations view.
			populateRecommendations();
			
			UIUtil.fixDivider(findViewById(R.id.div));			 
		} catch (Exception error) {
            Logger.error("MyProfileActivity updateUI", error);
        } 
	}
	
	/**
	 * Rebuilds the field views and mUserFieldViews, whose entries receive setEditMode;
	 * populateRecommendations, called after this, adds the recommendations view to it.
	 */
	private void populateUserFields() {
		try {
			// Clear UI elements
			mSectionsHolder.removeAllViews();
			mUserFieldViews.clear();
			
			// Creates section fields
			for(int i = 0; i < mUser.getFields().size(); i++) {
				Field field = mUser.getFields().get(i);				
				
				// Fields with an empty value get no view and are not added to mUserFieldViews, so
				// edit mode never reaches them.
				if (field.getValue().length() > 0) {
					Logger.debug("creating view");
					IUserFieldView newField = new UserFieldView(this, field);
					newField.setHeader(field.getLabel().toUpperCase());
					newField.setText(field.getValue());
					newField.setEditMode(false);
					// Only visibility 1 shows the field; any other value hides it.
					newField.setHidden(field.getVisibility() != 1);
					
					mUserFieldViews.add(newField);	
				}				
			}
			
		} catch (Exception error) {
            Logger.error("", error);
        } 

	}
	
	private void populateRecommendations() {
		// Clear UI elements
		mRecsHolder.removeAllViews();
		
		Recommendations recs = mUser.getRecommendations();
		
		// With no recommendations, no view is created and mRecsHolder stays empty.
		if (recs.size() > 0) {				
			// 2 is passed here, and the same 2 is subtracted for the label below.
			IUserFieldView rec = new UserRecommendationsView(this, recs, 2);
			rec.setHeader(String.format(getResources().getString(R.string.recommendations), recs.size()));
			rec.setEditMode(false);
			rec.setHidden(recs.getVisibility() != 1);
			
			mUserFieldViews.add(rec);	
		}
		
		// Check to see if we have more recs
		if (recs.size() > 2) {			
			findViewById(R.id.more_recs).setVisibility(View.VISIBLE);
			
			String moreRecsLabel = "";
			
			if (recs.size() - 2 != 1) {
				moreRecsLabel = String.format(getResources().getString(R.string.more_recs_multiple), recs.size() - 2);
			} else {
				moreRecsLabel = getResources().getString(R.string.more_recs_one);
			}
			
			mMoreRecs.setText(moreRecsLabel);
		} else {
			findViewById(R.id.more_recs).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Makes the notification and edit buttons mutually exclusive. true shows notifications, forces
	 * a refetch and hides edit; false does the reverse. The edit look is applied either way, which
	 * is why onResume skips this while editing.
	 */
	private void toggleNotificationButton(boolean show) {
		try {
			// Show notifications
			mNotificationButton.setVisibility(show ? View.VISIBLE : View.GONE);
			
			// If not showing the notifications, hide the red notification ind.
			if (!show) {
				mNotificationInd.setVisibility(View.GONE);
			} else {
				// Force fetch on Editing so we make sure we have the latest notifs.
				mNotifsHelper.refetchNotifications();
			}
			
			// Edit user info button, Do opposite of notifications
			mEditButton.setVisibility(!show ? View.VISIBLE : View.GONE);
			mEditButton.setBackgroundResource(R.drawable.nav_bar_edit_states);
			
		} catch (Exception e) {
			Logger.error("", e);
		}
	}
	
	public void enableSaveButton(boolean enable) {
		mEditButton.setEnabled(enable);
	}
	
	/**
	 * Each press flips mEditing. The first press enters edit mode; the second, on the save look,
	 * leaves it with cancelledEdit false, which saves.
	 */
	public void onEditClick(View v) {
		try {
			Insights.addEvent(mEditing ? "Profile Edit Done Pressed" : "Profile Edit Pressed");			
			
			setEditing(!mEditing, false);
		
		} catch (Exception e) {
			Logger.error("", e);
		}
	}
	
	public void onMoreRecsClick(View v) {
		try {			
			Intent intent = new Intent(MyProfileActivity.this, MoreRecsActivity.class);
			// The whole user is deep-serialized so MoreRecsActivity can draw it without its
			// database read. The id is still passed for that activity's analytics event.
			intent.putExtra(MoreRecsActivity.KEY_USER_ID, mUser.getId());
			intent.putExtra(MoreRecsActivity.KEY_USER_NAME, mUser.getFullName().toUpperCase());
			
			String serializedUser = new JSONSerializer().deepSerialize(mUser);
			
			intent.putExtra(MoreRecsActivity.KEY_CURRENT_USER, serializedUser);
			startActivity(intent);						
		} catch (Exception e) {
			Logger.error("", e);
		}
	}
	
	public void setEditing(Boolean editing, boolean cancelledEdit) {
		try {
			// Set before the branches; the loop at the end applies editing to every field view in
			// both directions.
			mEditing = editing;			

			if (editing) {						
				mEditButton.setBackgroundResource(R.drawable.nav_bar_save_states);				
				mBlurbViewInput.setVisibility(View.VISIBLE);
				mBlurbView.setVisibility(View.INVISIBLE);
				mEditInfo.setVisibility(View.VISIBLE);
				mQuoteIcon.setVisibility(View.INVISIBLE);
				
				// Copy the current user so we can use this to restore
				copyCurrentUser();
				
			} else {						
				mEditButton.setBackgroundResource(R.drawable.nav_bar_edit_states);			
				mBlurbView.setVisibility(View.VISIBLE);
				mBlurbViewInput.setVisibility(View.GONE);
				mQuoteIcon.setVisibility(View.VISIBLE);
				mEditInfo.setVisibility(View.GONE);
				
				
				// Save the edits, or restore the user if we are cancelling
				if (!cancelledEdit) {
					// The text view shows the typed blurb at once, before any server reply.
					mBlurbView.setText(mBlurbViewInput.getText());
					mUser.setBlurb(mBlurbViewInput.getText().toString());
					
					// Analytics
					AnalyticsUtil.logEvent("Profile", "Edit Own Profile Saved");
					
					// Show the updating banner
					mBannerManager.toggleView(IBannerAnimationManager.eType.INFO, true);
					
					
					IRequestSender sender = new RequestSender();
					// The request is built from mUser, which now carries the new blurb.
					// mUpdateUserHandler.onComplete hides the banner shown above.
					sender.send(new UpdateUserRequest(mUser), mUpdateUserHandler, this);
				} else {
					restoreCurrentUser();
				}
				
				// After a save this echoes the saved text. After a cancel it discards what was
				// typed, because mUser's blurb changes only on save.
				mBlurbViewInput.setText(mUser.getBlurb());
			}
		
			for (IUserFieldView field : mUserFieldViews) {
				field.setEditMode(editing);			
			}			
		} catch (Exception e) {
			Logger.error("", e);
		}
	}
	
	private void copyCurrentUser() {
		Logger.debug("Copying current user");
		// Only visibilities are snapshotted. The blurb needs no copy, since cancel resets the
		// input from mUser, whose blurb was left untouched.
		mUserCopy = new CurrentUser();
		mUserCopy.setRecommendations(new Recommendations());
		mUserCopy.getRecommendations().setVisibility(mUser.getRecommendations().getVisibility());
		
		// One Field per user field, in the same order and holding only visibility.
		// restoreCurrentUser pairs them by index.
		for(Field field : mUser.getFields()) {
			Field newField = new Field();
			newField.setVisibility(field.getVisibility());
			
			mUserCopy.getFields().add(newField);
		}
	}
	
	private void restoreCurrentUser() {
		Logger.debug("restoring current user");
		mUser.getRecommendations().setVisibility(mUserCopy.getRecommendations().getVisibility());
		
		// Pairing by index assumes mUser still has the fields it had when copyCurrentUser ran.
		// mUser is replaced only by a refresh.
		for(int i = 0; i < mUser.getFields().size(); i++) {
			Logger.debug("index(" + i + "): " + mUserCopy.getFields().get(i).getVisibility());
			mUser.getFields().get(i).setVisibility(mUserCopy.getFields().get(i).getVisibility());
		}
		
		// Update UI fields
		populateUserFields();
		populateRecommendations();
	}	
	
	/**
	 * The reply body is not read. The locally edited mUser is what gets persisted, so preferences
	 * match what the screen shows.
	 */
	private IRequestHandler mUpdateUserHandler = new AbstractRequestHandler() {
		
		@Override
		public void consumeData(JSONObject jso) {
			SharedPrefsManager prefsMgr = new SharedPrefsManager(mContext);
			prefsMgr.saveCurrentUser(mUser);
		}

		@Override
		public void onComplete() {	
			// Dismiss the updating banner			
			mBannerManager.toggleView(IBannerAnimationManager.eType.ANY, false);			
		}
	};
	
	/**
	 * Shows the info banner; sendUpdateInfoRequest's onComplete hides it before fetching the user
	 * again.
	 */
	public void onRetrieveClick(View v) {
		try {
			RefreshUserRequest request = new RefreshUserRequest();

			// Analytics
			AnalyticsUtil.logEvent("Profile", "Refreshed LinkedIn Data");

			mBannerManager.toggleView(IBannerAnimationManager.eType.INFO, true);

			sendUpdateInfoRequest(request);
		} catch (Exception e) {
			Logger.error("", e);
		}
	}
	
	/**
	 * Sends two requests in sequence. The given request's reply is ignored, and only when it
	 * completes is GetUserRequest sent, whose handler replaces mUser and redraws.
	 */
	public void sendUpdateInfoRequest(IRequest request) {
		IRequestSender sender = new RequestSender();
		sender.send(request, new AbstractRequestHandler() {

			@Override
			public void consumeData(JSONObject jso) {
				// do nothing
			}

			@Override
			public void onComplete() {
				mBannerManager.toggleView(IBannerAnimationManager.eType.ANY, false);
				
				// Refresh profile data
				IRequestSender sender = new RequestSender();
				sender.send(new GetUserRequest(), mGetUserHandler, MyProfileActivity.this);											
			}						
		}, mContext);
	}
	
	private AbstractRequestHandler mGetUserHandler = new AbstractRequestHandler() {
				
		@Override
		public void onComplete() {	
			// consumeData is where mUser is replaced; this redraws whatever mUser holds at this
			// point.
			updateUI();	
			
			// Present toast alert
	        Toast.makeText(mContext, "LinkedIn refresh succeeded.", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void consumeData(JSONObject jso){			
			try {
				// Builds the user from the reply JSON. If that throws, mUser keeps its old value
				// and nothing is saved.
				CurrentUser user = new CurrentUser(jso);
				// the message notification choice lives on the device only, not in the reply
				user.setReceiveMessages(mUser.getReceiveMessages());
				mUser = user;

			    SharedPrefsManager prefsMgr = new SharedPrefsManager(mContext);
			    prefsMgr.saveCurrentUser(mUser);	
			} catch (Exception e) {
				Logger.error("", e);
			}
		}
	};
	
	/** Helper for Current User */	
	private class GetCurrentUserTask extends AsyncTask<Void, Void, Void> {
	    public GetCurrentUserTask() {
	    	// Do nothing	    	
	    }

	    @Override
	    protected Void doInBackground(Void... v) {
	    	try {
				SharedPrefsManager prefsMgr = new SharedPrefsManager(MyProfileActivity.this);
			    // Read off the UI thread and handed over through mUser, which AsyncTask makes
			    // visible to onPostExecute.
			    mUser = prefsMgr.getCurrentUser();
			    
			    Logger.debug("====mUser====");
			    // If getCurrentUser gives null, this throws and is logged, and updateUI then fails
			    // and logs as well.
			    Logger.debug(mUser.getFullName());
			    
	    	} catch (Exception e) {
	            Logger.error("GetUserTask_doInBackground", e);
	        }
	        return null;
	    }

	    @Override
	    protected void onPostExecute(Void v) {
	        super.onPostExecute(v);
	        try {	
	        	Logger.debug("GetUser onPostExecute");
	        	
	        	// Dismiss Loading screen
				mBannerManager.toggleView(IBannerAnimationManager.eType.ANY, false);
				
	        	updateUI();
	        } catch (Exception e) {
	            Logger.error("GetUserTask_onPostExecute", e);
	        } 
	    }
	}
}
