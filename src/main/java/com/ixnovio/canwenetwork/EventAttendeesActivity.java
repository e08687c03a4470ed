/*
 * Shows the people attending an event, passed as JSON in the "Event" extra. The adapter starts
 * empty, and EventAttendeesQueueUtil supplies users in sets. Its first set arrives through
 * initializeAttendeesQueueCallback, which hides the banner and gives mAttendees to the adapter.
 * Later sets are appended by getNextUserSet. A tap looks up the user at that position in
 * mAttendees and opens their profile.
 */
package com.ixnovio.canwenetwork;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixnovio.canwenetwork.adapters.EventAttendeesListAdapter;
import com.ixnovio.canwenetwork.banners.IBannerAnimationManager;
import com.ixnovio.canwenetwork.model.Event;
import com.ixnovio.canwenetwork.model.User;
import com.ixnovio.canwenetwork.utils.EventAttendeesQueueUtil;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.insights.Insights;

import flexjson.JSONDeserializer;

import java.util.ArrayList;
import java.util.List;

public class EventAttendeesActivity extends AbstractHeadingActivity {
	
	public static final String KEY_EVENT = "Event";
	
	private ListView mAttendeesList;
	/**
	 * Clicked positions are looked up in this list, and every loaded set is appended to it.
	 */
	private ArrayList<User> mAttendees =  new ArrayList<User>();
	private EventAttendeesListAdapter mAdapter;
	private Event mEvent;
	private EventAttendeesQueueUtil mQueue;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		try {
			setMainContent(R.layout.event_attendees_activity);
			
			mEvent = new JSONDeserializer<Event>().use(null, Event.class).deserialize(getIntent().getStringExtra(KEY_EVENT));
					
			setHeader(getResources().getString(R.string.event_network));
			
			mAttendeesList = (ListView)findViewById(R.id.event_attendees);

			mAdapter = new EventAttendeesListAdapter(this, null, mEvent);
		
			mAttendeesList.setAdapter(mAdapter);
			
			// Given this activity so that its results can reach initializeAttendeesQueueCallback
			// and getNextUserSet, which use mAdapter assigned above.
			mQueue = new EventAttendeesQueueUtil(this, mEvent);
			
			mAttendeesList.setOnItemClickListener(mAttendeeClickListener);
			
			Insights.startSession("CANWE_NETWORK", null, 20, this);
			Insights.addEvent("Page View - Event Network", new String[]{"event_id"}, new String[]{""+mEvent.getId()});
		}
		catch (Exception e) {
			Logger.error("", e);
		}
	}
	
	private AdapterView.OnItemClickListener mAttendeeClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {
			try {
				Insights.addEvent("Event Network View Profile Pressed", new String[]{"user_id"}, new String[]{""+mAttendees.get(position).getId()});
				Intent i = new Intent(EventAttendeesActivity.this, ProfileActivity.class);
				i.putExtra("user_id", mAttendees.get(position).getId());
				startActivity(i);
			}
			catch (Exception e) {
				Logger.error("", e);
			}
		}
	};
	
	/**
	 * A null or empty set adds nothing, but the adapter is still told to refresh.
	 */
	public void getNextUserSet() {
		try {
			List<User> users = mQueue.getNextSet();
			if(users != null && users.size() > 0) {
				mAttendees.addAll(users);
			}
			mAdapter.notifyDataSetChanged();
		}
		catch (Exception e) {
			Logger.error("", e);
		}
	}
	
	/**
	 * Callback for when the EventAttendeesQueueUtil gets the initial response
	 */
	public void initializeAttendeesQueueCallback(List<User> users) {
		// The first set ends the loading state, so the banner is hidden before the list is shown.
		mBannerManager.toggleView(IBannerAnimationManager.eType.ANY, false);
		mAttendees.addAll(users);
		mAdapter.setList(mAttendees);
	}
}
