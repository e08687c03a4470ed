/*
 * Shows one group of things a user has in common, picked by the user id and headline extras.
 * GetUserTask loads the user from the local database on a background thread and keeps the
 * common-trait group whose headline equals the extra. Its onPostExecute then calls updateUI on the
 * main thread. Mutual-connection groups get MutualConnectionsAdapter with app users ordered first,
 * and tapping one of them opens their profile. Other groups use the inner CommonalityAdapter,
 * which shows a label and an optional icon. An invite flow records the tapped row through
 * setCurrentInvitee; when a started activity returns RESULT_OK, that row is marked invited and the
 * list refreshes.
 */
package com.ixnovio.canwenetwork;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnovio.canwenetwork.adapters.AbstractListAdapter;
import com.ixnovio.canwenetwork.adapters.MutualConnectionsAdapter;
import com.ixnovio.canwenetwork.db.UsersDBHelper;
import com.ixnovio.canwenetwork.model.Commonalities;
import com.ixnovio.canwenetwork.model.Commonality;
import com.ixnovio.canwenetwork.model.User;
import com.ixnovio.canwenetwork.utils.AnalyticsUtil;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.canwenetwork.utils.SharedPrefsManager;
import com.ixnovio.canwenetwork.utils.UIUtil;
import com.ixnovio.insights.Insights;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

public class CommonItemActivity extends AbstractHeadingActivity {
	
	// UI
	private MutualConnectionsAdapter mAdapter;
	
	// values
	private Commonalities mCommonalities;
	private User mUser;
	private String mHeadline;
	/**
	 * -1 when the extra is missing.
	 */
	private long mUserId;
	/**
	 * Set from outside through setCurrentInvitee and read in onActivityResult, so it must be set
	 * before the started activity returns.
	 */
	private Commonality mCurrentInvitee;
	
	// keys
	public static final String KEY_USER_ID = "id";
	public static final String KEY_HEADLINE = "headline";
	
	/**
	 * Caches a row's views on the row itself, so findViewById runs only when a row is first
	 * inflated, not each time it is reused.
	 */
	private static class ViewHolder {
		ImageView icon;
		TextView label;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			mShowLoadingBanner = false;
			setMainContent(R.layout.common_items);
			
			mUserId = getIntent().getLongExtra(KEY_USER_ID, -1);
			mHeadline = getIntent().getStringExtra(KEY_HEADLINE);
			
			Logger.debug("Headline: " + mHeadline);
			
			// The list stays empty until the task finishes and calls updateUI.
			new GetUserTask().execute();
			
			// Start Insights
			Insights.startSession("CANWE_NETWORK", null, 20, this);

			Insights.addEvent("Page View - Commonalities", new String[]{"user_id"}, new String[]{""+mUserId});
			
		} catch (Exception e) {
			Logger.error("onCreate", e);
		}
	}
	
	private class GetUserTask extends AsyncTask<Void, Void, Void> {

		public GetUserTask() {
			
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				UsersDBHelper helper = new UsersDBHelper(CommonItemActivity.this);
				mUser = helper.getUser(mUserId);
				// The loop does not stop at a match, so if two groups share the headline, the
				// later one is used.
				for(int i = 0; i < mUser.getCommonTraits().size(); i++) {
					if(mUser.getCommonTraits().get(i).getHeadline().equals(mHeadline)) {
						mCommonalities = mUser.getCommonTraits().get(i);
					}
				}
			}
			catch (Exception e) {
				Logger.error("GetUserTask_doInBackground", e);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				updateUI();
			}
			catch (Exception e) {
				Logger.error("GetUserTask_onPostExecute", e);
			}
		}
	}
	
	private void updateUI() {
		try {
			
			TextView header = (TextView)findViewById(R.id.common_header);
	    	header.setText(mCommonalities.getHeadline());
	    	
	    	ListView list = (ListView)findViewById(R.id.list);
	    	// Only the mutual-connections type gets the ordered adapter and the click handler; any
	    	// other or null type falls to the plain list below.
	    	if(mCommonalities.getType() != null && mCommonalities.getType() == Commonalities.CommonalityType.MUTUAL_CONNECTIONS) {
	    		mAdapter = new MutualConnectionsAdapter(this, orderMutualConnections(mCommonalities.getValues()));
	    		list.setAdapter(mAdapter);
	    		
	    		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> adapter, View view,
							int position, long arg3) {
						// Rows for people who are not app users do nothing here, since they have
						// no profile to open.
						if(mAdapter.getItem(position).isCwnUser()) {
							Insights.addEvent("User Profile Pressed", new String[]{"user_id"}, new String[]{""+mAdapter.getItem(position).getCwnUserId()});
							Intent i = new Intent(CommonItemActivity.this, ProfileActivity.class);
							i.putExtra("user_id", mAdapter.getItem(position).getCwnUserId());
							i.putExtra("is_linkedin_connection", true);
							startActivity(i);
						}
					}
				});
	    	}
	    	else {
				list.setAdapter(new CommonalityAdapter(this, mCommonalities.getValues()));
	    	}
		}
		catch (Exception e) {
			Logger.error("updateUI", e);
		}		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// start flurry
		FlurryAgent.onStartSession(this, AnalyticsUtil.FLURRY_API_KEY);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// end flurry
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK) {
			// Flags the recorded row and redraws, so its invited state shows without reloading the
			// list.
			mCurrentInvitee.setInvited(true);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	private class CommonalityAdapter extends AbstractListAdapter<Commonality> {

		public CommonalityAdapter(Context c, ArrayList<Commonality> list) {
			super(c, list);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;  
			
			if(convertView == null) {
				convertView = mInflater.inflate(R.layout.common_item, parent, false);
				
				holder = new ViewHolder();
				holder.icon = (ImageView)convertView.findViewById(R.id.icon);
				holder.label = (TextView)convertView.findViewById(R.id.label);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			Commonality i = mList.get(position);
			
			holder.label.setText(i.getLabel());
			UIUtil.setFont(holder.label, UIUtil.CWNFont.MUSEO_500_SANS, CommonItemActivity.this);
			
			// Visibility depends on whether the image string is non-empty. It is set on every
			// bind, so a reused row never keeps the previous item's state.
			if(i.getImage() != null && i.getImage().length() > 0) {
				holder.icon.setVisibility(View.VISIBLE);
			}
			else {
				holder.icon.setVisibility(View.GONE);
			}
			
			return convertView;			
		}
	}
	
	/**
	 * Puts app users first and invitable people after, each keeping their original order; [A
	 * non-user, B user, C non-user] becomes [B, A, C]. Only non-users get their invited flag set,
	 * true when their LinkedIn id is in the saved invited list.
	 */
	private ArrayList<Commonality> orderMutualConnections(ArrayList<Commonality> unorderedList) {
		SharedPrefsManager prefs = new SharedPrefsManager(this);
		
		List<String> invitedList = prefs.getAllInvitedLIUsers();
		
		ArrayList<Commonality> orderedList = new ArrayList<Commonality>();
		ArrayList<Commonality> invitable = new ArrayList<Commonality>();
		
		for(Commonality connection : unorderedList) {
			if(connection.isCwnUser()) {
				orderedList.add(connection);
			}
			else {
				invitable.add(connection);
				connection.setInvited(invitedList.contains(connection.getLiId()));
			}
		}
		
		orderedList.addAll(invitable);
		
		return orderedList;
	}
	
	public void setCurrentInvitee(Commonality i) {
		mCurrentInvitee = i;
	}
}
