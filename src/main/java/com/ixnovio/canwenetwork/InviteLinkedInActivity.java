/*
 * Lists the user's LinkedIn connections that are not already app users, with live text filtering
 * and invite actions. onCreate sets up the list and search watcher and sends
 * GetConnectionsRequest; mConnectionsHandler parses the "results" array into mInvitees and then
 * hands that list to the adapter. Each keystroke starts a FilterInviteesTask that matches
 * mInvitees by full name or title and swaps the adapter's list when done. Invites go through
 * InviteMessageActivity, whose RESULT_OK comes back to onActivityResult under INVITE_SINGLE or
 * INVITE_ALL and marks invitees as invited. A single-invite result reads mCurrentInvitee, so
 * setCurrentInvitee must be called before that compose screen is started.
 */
package com.ixnovio.canwenetwork;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnovio.canwenetwork.adapters.InviteLinkedInAdapter;
import com.ixnovio.canwenetwork.banners.IBannerAnimationManager;
import com.ixnovio.canwenetwork.model.Invitee;
import com.ixnovio.canwenetwork.network.IRequestHandler;
import com.ixnovio.canwenetwork.network.IRequestSender;
import com.ixnovio.canwenetwork.network.impl.AbstractRequestHandler;
import com.ixnovio.canwenetwork.network.impl.GetConnectionsRequest;
import com.ixnovio.canwenetwork.network.impl.RequestSender;
import com.ixnovio.canwenetwork.utils.AnalyticsUtil;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.canwenetwork.utils.SharedPrefsManager;
import com.ixnovio.canwenetwork.utils.UIUtil;
import com.ixnovio.insights.Insights;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class InviteLinkedInActivity extends AbstractHeadingActivity {

	/**
	 * Request codes for the compose screen; onActivityResult tells a one-person invite (0) from
	 * invite-all (1) by them.
	 */
	public static final Integer INVITE_SINGLE = 0;
	public static final Integer INVITE_ALL = 1;

	/**
	 * Connections that are not app users, filled by mConnectionsHandler; the unfiltered source
	 * every search runs over.
	 */
	private ArrayList<Invitee> mInvitees = new ArrayList<Invitee>();

	private InviteLinkedInAdapter mAdapter;
	private ListView mInviteList;
	private Invitee mCurrentInvitee;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setMainContent(R.layout.invite_li);

		TextView heading = (TextView) findViewById(R.id.heading);
		UIUtil.setFont(heading, UIUtil.CWNFont.NEVIS, this);

		TextView inviteBtnTxt = (TextView) findViewById(R.id.invite_all_btn);
		UIUtil.setFont(inviteBtnTxt, UIUtil.CWNFont.NEVIS, this);

		setHeader(getResources().getString(R.string.header_li));

		mInviteList = (ListView) findViewById(R.id.invite_list);

		// The adapter starts with no list and receives one in mConnectionsHandler.onComplete.
		mAdapter = new InviteLinkedInAdapter(this, null);
		mInviteList.setAdapter(mAdapter);
		mInviteList.setEmptyView(findViewById(android.R.id.empty));
		mInviteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap opens a profile only when the row's invitee is an app user, passing its
				// user ID and flagging it as a LinkedIn connection; other taps do nothing.
				if (mAdapter.getItem(position).isCwnUser()) {
					Insights.addEvent("User Profile Pressed", new String[] { "user_id" },
							new String[] { "" + mAdapter.getItem(position).getCWNUserId() });
					
					Intent intent = new Intent(InviteLinkedInActivity.this, ProfileActivity.class);
					intent.putExtra("user_id", mAdapter.getItem(position).getCWNUserId());
					intent.putExtra("is_linkedin_connection", true);
					startActivity(intent);
				}
			}
		});

		((EditText) findViewById(R.id.search)).addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each text change starts its own background filter over the full invitee list,
				// and each task's result replaces the adapter list when it finishes.
				new FilterInviteesTask(s.toString()).execute();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		IRequestSender sender = new RequestSender();
		// Connections are requested once per creation of the activity; the reply arrives through
		// mConnectionsHandler.
		sender.send(new GetConnectionsRequest(), mConnectionsHandler, this);

		Insights.startSession("CANWE_NETWORK", null, 20, this);
		Insights.addEvent("Page View - Invite LinkedIn");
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
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only the invitee stored by setCurrentInvitee is marked, so it must be set before the
		// single-invite compose screen returns.
		if (resultCode == RESULT_OK && requestCode == INVITE_SINGLE) {
			mCurrentInvitee.setInvited(true);
			mAdapter.notifyDataSetChanged();
		}
		else if (resultCode == RESULT_OK && requestCode == INVITE_ALL) {
			// Every loaded invitee is marked, not only those a filter currently shows, and all
			// their LinkedIn IDs are saved to shared preferences in one call.
			ArrayList<String> liIds = new ArrayList<String>();

			for (Invitee i : mInvitees) {
				i.setInvited(true);
				liIds.add(i.getLiId());
			}

			SharedPrefsManager manager = new SharedPrefsManager(this);
			manager.addInvitedUsers(liIds);
			mAdapter.notifyDataSetChanged();
		}
	}

	public void onInviteAllClick(View v) {
		Intent intent = new Intent(this, InviteMessageActivity.class);
		intent.putExtra(InviteMessageActivity.KEY_INVITE_ALL, true);
		startActivityForResult(intent, INVITE_ALL);
	}

	private IRequestHandler mConnectionsHandler = new AbstractRequestHandler() {

		@Override
		public void consumeData(JSONObject jsonResponse) {
			try {
				// optJSONArray gives null when "results" is missing, so length() throws, the error
				// is logged, and mInvitees keeps what it already held.
				JSONArray objects = jsonResponse.optJSONArray("results");
				for (int i = 0; i < objects.length(); i++) {
					Invitee invitee = new Invitee(objects.getJSONObject(i));
					// App users are left out, so the list holds only people who can still be
					// invited.
					if (!invitee.isCwnUser()) {
						mInvitees.add(invitee);
					}
				}
			} catch (Exception e) {
				Logger.error("", e);
			}
		}

		@Override
		public void onComplete() {
			mAdapter.setList(mInvitees);
			mBannerManager.toggleView(IBannerAnimationManager.eType.ANY, false);
		}
	};

	public void setCurrentInvitee(Invitee i) {
		mCurrentInvitee = i;
	}

	private class FilterInviteesTask extends AsyncTask<Void, Void, Void> {

		private String mSearch;
		private ArrayList<Invitee> mFilteredList = new ArrayList<Invitee>();

		public FilterInviteesTask(String search) {
			// Lower-casing with Locale.US here and on names and titles makes matching
			// case-insensitive, so "ANN" matches "Ann".
			mSearch = search.toLowerCase(Locale.US);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				for (int i = 0; i < mInvitees.size(); i++) {
					Invitee invitee = mInvitees.get(i);

					// First and last name are joined with one space, so a query spanning both,
					// like "n l", matches "Ann Lee".
					String fullName = String.format("%s %s", invitee.getFirstName().toLowerCase(Locale.US), invitee.getLastName().toLowerCase(Locale.US));

					// An empty query is contained in every string, so clearing the search restores
					// the full list.
					if (fullName.contains(mSearch) || invitee.getTitle().toLowerCase(Locale.US).contains(mSearch)) {
						mFilteredList.add(invitee);
					}
				}
			} catch (Exception e) {
				// An exception stops the scan, and the partly filled list is still shown by
				// onPostExecute.
				Logger.error("FilterInvitesTask_doInBackground", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			try {
				mAdapter.setList(mFilteredList);
			} catch (Exception e) {
				Logger.error("FilterInvitesTask_onPostExecute", e);
			}
		}
	}
}
