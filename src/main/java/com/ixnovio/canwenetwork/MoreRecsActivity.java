/*
 * Shows every recommendation of one user under a header made from the name passed in the launching
 * intent. The user comes either from a JSON string in the intent, rendered at once, or, when that
 * extra is absent, from a database lookup by id on a background task. In both cases updateUI draws
 * the screen from mUser.
 */
package com.ixnovio.canwenetwork;

import android.os.AsyncTask;
import android.os.Bundle;

import com.ixnovio.canwenetwork.db.UsersDBHelper;
import com.ixnovio.canwenetwork.model.CurrentUser;
import com.ixnovio.canwenetwork.myprofile.IUserFieldView;
import com.ixnovio.canwenetwork.myprofile.impl.UserRecommendationsView;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.insights.Insights;

import flexjson.JSONDeserializer;

import java.util.Locale;

public class MoreRecsActivity extends AbstractHeadingActivity {
	public static final String KEY_USER_ID = "id";
	public static final String KEY_USER_NAME = "name";
	public static final String KEY_CURRENT_USER = "current_user";
	
	private long mUserId;
	private CurrentUser mUser;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);

		try {	
			mShowLoadingBanner = false;
			setMainContent(R.layout.more_recs);
			// Defaults to -1 when the extra is absent; the id is used only for the analytics event
			// and the database lookup.
			mUserId = getIntent().getLongExtra(KEY_USER_ID, -1);
			// If the name extra is missing, getStringExtra returns null and toUpperCase throws, so
			// the catch below logs it and the remaining setup is skipped.
			setHeader(getIntent().getStringExtra(KEY_USER_NAME).toUpperCase(Locale.getDefault()));
			Insights.startSession("CANWE_NETWORK", null, 20, this);
			Insights.addEvent("Page View - Recommendations", new String[]{"user_id"}, new String[]{""+mUserId});
			
			// A serialized user from the caller avoids the database read, so the screen is drawn
			// synchronously inside onCreate.
			if (getIntent().hasExtra(KEY_CURRENT_USER)) {
				Logger.debug("Packed user: " + getIntent().getStringExtra(KEY_CURRENT_USER));
				mUser = new JSONDeserializer<CurrentUser>().deserialize(getIntent().getStringExtra(KEY_CURRENT_USER));				
				updateUI();				
			} else {
				new GetUserTask().execute();
			}
		} catch (Exception e) {
			Logger.error("", e);
        }
	}

	private void updateUI() {
		try {
			Logger.debug("# Recommendations: " + mUser.getRecommendations().size());
			// The full count is passed as the third argument, so every recommendation is shown
			// (the profile screen passes 2).
			IUserFieldView rec = new UserRecommendationsView(this, mUser.getRecommendations(), mUser.getRecommendations().size());
			rec.setHeader(String.format(getResources().getString(R.string.recommendations), mUser.getRecommendations().size()));
			rec.setEditMode(false);
			rec.setHidden(false);
		} catch (Exception error) {
            Logger.error("updateUI", error);
        } 
	}	
	
	private class GetUserTask extends AsyncTask<Void, Void, Void> {
	    public GetUserTask() {
	    	// Do nothing	    	
	    }

	    @Override
	    protected Void doInBackground(Void... v) {
	    	try {
		    	UsersDBHelper userDAO = new UsersDBHelper(MoreRecsActivity.this);
		    	// mUser is written on the background thread; AsyncTask makes it visible to
		    	// onPostExecute. If getUser throws, mUser stays null, and updateUI logs the
		    	// resulting exception.
		    	mUser = userDAO.getUser(mUserId);
	    	} catch (Exception e) {
	            Logger.error("GetUserTask_doInBackground", e);
	        }
	        return null;
	    }

	    @Override
	    protected void onPostExecute(Void v) {
	        super.onPostExecute(v);
	        try {
	        	updateUI();
	        } catch (Exception e) {
	            Logger.error("GetUserTask_onPostExecute", e);
	        } 
	    }
	}

}
