/*
 * Lists the events whose ids come in the "events" extra, as a JSON array string, under a header
 * made from the upper-cased "name" extra. GetEventsTask looks up each id in the local events
 * database on a background thread. If none are found and the server has not yet been asked, it
 * sends GetMyEventsRequest. That handler stores each returned event, marks it as seen in shared
 * preferences, and runs the task again. Once events are found, or after the one server fetch, the
 * loading banner is hidden and the list is passed to the adapter 500 ms later. Tapping a row opens
 * EventDetailsActivity for that event.
 */
package com.ixnovio.canwenetwork;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixnovio.canwenetwork.adapters.EventsListAdapter;
import com.ixnovio.canwenetwork.banners.IBannerAnimationManager;
import com.ixnovio.canwenetwork.db.EventsDBHelper;
import com.ixnovio.canwenetwork.model.Event;
import com.ixnovio.canwenetwork.network.impl.AbstractRequestHandler;
import com.ixnovio.canwenetwork.network.impl.GetMyEventsRequest;
import com.ixnovio.canwenetwork.network.impl.RequestSender;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.canwenetwork.utils.SharedPrefsManager;
import com.ixnovio.insights.Insights;

import flexjson.JSONDeserializer;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonEventsActivity extends AbstractHeadingActivity {
	
	public static final String KEY_NAME = "name"; 
	public static final String KEY_EVENTS = "events";
	
	private EventsListAdapter mAdapter;
	/**
	 * Parsed from the "events" extra; each entry is read with getInt, so the array is expected to
	 * hold numeric ids.
	 */
	private JSONArray mEventIds;
	// Set once the server has been asked, so ids it does not know are not asked for again.
	private boolean mFetchedFromServer = false;
	
	/**
	 * Filled on the task's background thread and read in onPostExecute. Items are not added twice,
	 * because a second run only happens after a first run that added nothing.
	 */
	private ArrayList<Event> mEvents = new ArrayList<Event>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setMainContent(R.layout.common_events);
			
			// Start Insights
			Insights.startSession("CANWE_NETWORK", null, 20, this);
			Insights.addEvent("Page View - Common Events");
					
			Bundle b = getIntent().getExtras();
			if(b != null) {
				mEventIds = new JSONArray(b.getString(KEY_EVENTS));
	
				// onPostExecute runs on the main thread, which is still busy in onCreate, so
				// mAdapter is assigned below before the task's result is used.
				new GetEventsTask().execute();
				setHeader(b.getString(KEY_NAME).toUpperCase(Locale.getDefault()));
			}
			
			// Starts with no list; GetEventsTask fills it through setList.
			mAdapter = new EventsListAdapter(this, null);
	    	
	    	ListView list = (ListView)findViewById(R.id.list);
	    	list.setAdapter(mAdapter);
	    	
	    	list.setOnItemClickListener(mEventItemClick);

	    } catch (Exception e) {
	    	Logger.error("", e);
	    }
	}
	
	private AdapterView.OnItemClickListener mEventItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position,
				long arg3) {
			
			try {
				// add insights event
				Insights.addEvent("Common Event Pressed", new String[]{"event_id"}, new String[]{""+mAdapter.getItem(position).getId()});
				// start the eventDetailsActivity
				Intent i = new Intent(CommonEventsActivity.this, EventDetailsActivity.class);
				i.putExtra("EventId", mAdapter.getItem(position).getId());
				startActivity(i);
			} catch (Exception e) {
				Logger.error("", e);
			}
		}
	};
	
	private class GetEventsTask extends AsyncTask<String, Void, Void> {
		

		@Override
		protected Void doInBackground(String... params) {
			try {
				EventsDBHelper helper = new EventsDBHelper(CommonEventsActivity.this);
	    		
				for(int i = 0; i < mEventIds.length(); i++) {
					int eventId = mEventIds.getInt(i);
					Event event = helper.getEvent(eventId);
					// Ids not in the database are skipped; for ids [3, 7] with only 7 stored, the
					// list holds one event.
					if(event != null) {
						mEvents.add(event);
					}
				}
			} catch (Exception e) {
				Logger.error("", e);
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Logger.debug("mEvents.size: " + mEvents.size());
			// Nothing found locally triggers one server fetch; its handler reruns this task once
			// data is stored, and what is still missing then shows as an empty list.
			if(mEvents.size() == 0 && !mFetchedFromServer) {
				mFetchedFromServer = true;
				new RequestSender().send(new GetMyEventsRequest(), mEventsHandler, CommonEventsActivity.this);
			}
			else {
				// The 500 ms delay sets the list only after hiding the banner.
				mBannerManager.toggleView(IBannerAnimationManager.eType.ANY, false);
				new Handler().postDelayed(new Runnable() {
					public void run() {
						mAdapter.setList(mEvents);
					}
				}, 500);
			}
		}
	}
	
	private AbstractRequestHandler mEventsHandler = new AbstractRequestHandler() {
		@Override
		public void consumeData(JSONObject response) {
			try {
				// A missing "results" key gives null, so nothing is inserted, but the seen map is
				// still saved unchanged.
				JSONArray data = response.optJSONArray("results");
				EventsDBHelper helper = new EventsDBHelper(CommonEventsActivity.this);
				SharedPrefsManager prefs = new SharedPrefsManager(CommonEventsActivity.this);
				JSONObject seen = prefs.getEventsSeen();
							
				if(data != null && data.length() > 0) {
					for(int i = 0; i < data.length(); i++) {
						Logger.debug("inserting event");
						Event event = new JSONDeserializer<Event>().use(null, Event.class).deserialize(data.getJSONObject(i).toString());
						helper.insertEvent(event);
						// The seen map is keyed by the event id as a string, with true as the
						// value.
						seen.put(""+event.getId(), true);
					}
				}
				
				prefs.saveEventsSeen(seen);
				
			} catch (JSONException e) {
				Logger.error("", e);
			}
		}
		
		@Override
		public void onComplete() {
			// Runs after the response, reloading from the database; if the server stored none of
			// the ids, the list stays empty.
			new GetEventsTask().execute();
		}
	};
}
