/*
 * Shows All Events and My Events as two pages of a ViewPager, each with its own list adapter. All
 * Events comes from the service on creation: the handler deserializes "results" into mAllEvents,
 * loads the seen-event map, and binds the list half a second after completion. My Events first
 * loads from the local events database in a background task, and only when that is empty requests
 * from the service, whose handler stores each event, marks it seen and appends it to mMyEvents. A
 * broadcast from the details screen reruns that task, and returning from a details screen opened
 * from All Events refreshes the seen markers.
 */
package com.ixnovio.canwenetwork;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnovio.canwenetwork.adapters.EventsListAdapter;
import com.ixnovio.canwenetwork.adapters.EventsPagerAdapter;
import com.ixnovio.canwenetwork.banners.IBannerAnimationManager;
import com.ixnovio.canwenetwork.db.EventsDBHelper;
import com.ixnovio.canwenetwork.model.Event;
import com.ixnovio.canwenetwork.network.IRequestHandler;
import com.ixnovio.canwenetwork.network.IRequestSender;
import com.ixnovio.canwenetwork.network.impl.AbstractRequestHandler;
import com.ixnovio.canwenetwork.network.impl.GetEventsRequest;
import com.ixnovio.canwenetwork.network.impl.GetMyEventsRequest;
import com.ixnovio.canwenetwork.network.impl.RequestSender;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.canwenetwork.utils.SharedPrefsManager;
import com.ixnovio.canwenetwork.utils.UIUtil;
import com.ixnovio.insights.Insights;

import flexjson.JSONDeserializer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that contains views for the two tab pages, All Events and My Events.
 */

public class EventsActivity extends AbstractSlidingMenuActivity {

	/**
	 * Replaced wholesale by mEventsHandler; the All Events click listener indexes it by row
	 * position, so it must match the list bound to the adapter.
	 */
	private ArrayList<Event> mAllEvents = new ArrayList<Event>();
	/**
	 * Replaced by GetMyEventsTask with the database contents and appended to by mMyEventsHandler.
	 */
	private ArrayList<Event> mMyEvents = new ArrayList<Event>();

	private ViewPager mPager;
	private EventsListAdapter mAllEventsAdapter, mMyEventsAdapter;
	private ListView mAllEventsListView, mMyEventsListView;
	/**
	 * Maps event id strings to true for events already opened.
	 */
	private JSONObject mEventsSeen;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			setMainContent(R.layout.events);
			
			// Initialize Insights session
	        Insights.startSession("YOUR_INSIGHTS_APP_KEY", null, 20, this);
			
			// Send Events page view
			Insights.addEvent("Page View - Events");

			setHeader(getResources().getString(R.string.header_events));

			final List<View> views = new ArrayList<View>();
			// Page order matters: index 0 is All Events and index 1 My Events, matching the tab
			// clicks and the page listener.
			views.add(getLayoutInflater().inflate(R.layout.events_all, null));
			views.add(getLayoutInflater().inflate(R.layout.events_mine, null));

			UIUtil.setFont((TextView) findViewById(R.id.my_events_tab), UIUtil.CWNFont.NEVIS, this);
			UIUtil.setFont((TextView) findViewById(R.id.all_events_tab), UIUtil.CWNFont.NEVIS, this);
			mPager = (ViewPager) findViewById(R.id.tab_pager);
			final EventsPagerAdapter adapter = new EventsPagerAdapter(this, views);
			mPager.setAdapter(adapter);
			mPager.setOnPageChangeListener(mPageChangedListener);

			// Starts with no list; setList supplies one once data arrives.
			mAllEventsAdapter = new EventsListAdapter(this, null);
			mAllEventsListView = ((ListView) adapter.getView(0).findViewById(R.id.all_events_list));
			mAllEventsListView.setAdapter(mAllEventsAdapter);
			mAllEventsListView.setEmptyView(adapter.getView(0).findViewById(R.id.empty));
			mAllEventsListView.setOnItemClickListener(mAllEventsItemClickListener);
			mMyEventsAdapter = new EventsListAdapter(this, null, true);
			mMyEventsListView = ((ListView) adapter.getView(1).findViewById(R.id.my_events_list));
			mMyEventsListView.setAdapter(mMyEventsAdapter);
			mMyEventsListView.setEmptyView(adapter.getView(1).findViewById(R.id.empty));
			mMyEventsListView.setOnItemClickListener(mMyEventsItemClickListener);

			final IRequestSender sender = new RequestSender();
			// All Events is requested only here, so this list refreshes only when the activity is
			// recreated.
			sender.send(new GetEventsRequest(), mEventsHandler, this);
			
			// Load my events in the background
			new GetMyEventsTask().execute();
			
			// Paired with unregisterReceiver in onDestroy, whose try catches the error raised if
			// this line was never reached.
			registerReceiver(mMyEventsReceiver, new IntentFilter(EventDetailsActivity.UPDATE_MYEVENTS_INTENT));
		} catch (Exception error) {
			Logger.error("onCreate", error);
		}
	}
	
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

		final SharedPrefsManager manager = new SharedPrefsManager(this);
		mEventsSeen = manager.getEventsSeen();
		mAllEventsAdapter.setEventsSeen(mEventsSeen);
        mAllEventsAdapter.notifyDataSetChanged();
    }
    
    @Override
	public void onDestroy() {
		super.onDestroy();
		
		try {
			unregisterReceiver(mMyEventsReceiver);
		} catch (Exception error) {
			Logger.error("onDestroy", error);
		}
	}

	//--------------------------------------------------------
	// View Listeners
	//--------------------------------------------------------

	public void toggleAllEventsTab(final View v) {
		mPager.setCurrentItem(0);
	}

	public void toggleMyEventsTab(final View v) {
		mPager.setCurrentItem(1);
	}

	/**
	 * Called from the delayed runnable in mEventsHandler.onComplete, after mAllEvents was rebuilt.
	 */
	public void bindAllEventsList() {
		mAllEventsAdapter.setList(mAllEvents);
	}

	//--------------------------------------------------------
	// Collaborators
	//--------------------------------------------------------

	private BroadcastReceiver mMyEventsReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// An attendance change on the details screen rewrote the database, so My Events is
			// reloaded from it.
			new GetMyEventsTask().execute();
		}
	};

	private class GetMyEventsTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				final EventsDBHelper helper = new EventsDBHelper(EventsActivity.this);
				// On an exception the previous list stays in place.
				mMyEvents = helper.getEvents();
				
				Logger.debug("# my events: " + mMyEvents.size());
			} catch (Exception error) {
				Logger.error("GetMyEventsTask_doInBackground", error);
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			try{
				// If there aren't any cached my events, make a full request
				if (mMyEvents.size() == 0) {
					final IRequestSender sender = new RequestSender();
					sender.send(new GetMyEventsRequest(), mMyEventsHandler, EventsActivity.this);
				} else {
					mMyEventsAdapter.setList(mMyEvents);
				}
			} catch (Exception error) {
				Logger.error("GetMyEventsTask_onPostExecute", error);
			}
		}
	};

	private AdapterView.OnItemClickListener mAllEventsItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(final AdapterView<?> parent, View view, int position,
				long id) {
			final String[] params = {"event_id", "source"};
			// The position indexes mAllEvents directly, so the list must not change between
			// binding and the click.
			final String[] params_values = {mAllEvents.get(position).getId() + "", "All Events"};
			
			Insights.addEvent("Event Selected", params, params_values);
			
			final Intent i = new Intent(EventsActivity.this, EventDetailsActivity.class);
			i.putExtra(EventDetailsActivity.KEY_EVENT_ID, mAllEvents.get(position).getId());
			
			// Started for a result so onActivityResult refreshes the seen markers on return.
			startActivityForResult(i, 0);
		}
	};
	
	private AdapterView.OnItemClickListener mMyEventsItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
			final String[] params = {"event_id", "source"};
			// The row's event comes from the adapter, since a reload may have replaced mMyEvents.
			final String[] params_values = {mMyEventsAdapter.getItem(position).getId() + "", "My Events"};
			Insights.addEvent("Event Selected", params, params_values);
			
			final Intent i = new Intent(EventsActivity.this, EventDetailsActivity.class);
			i.putExtra(EventDetailsActivity.KEY_EVENT_ID, mMyEventsAdapter.getItem(position).getId());
			
			// Started without a result, so returning from here leaves the seen markers unchanged.
			startActivity(i);
		}
	};

	private ViewPager.OnPageChangeListener mPageChangedListener = new ViewPager.OnPageChangeListener() {
		public void onPageSelected(int position) {
			// Keeps the tab indicator in step with the page, whether changed by swipe or by tab
			// click.
			if (position == 0) {
				findViewById(R.id.all_events_indicator).setVisibility(View.VISIBLE);
				findViewById(R.id.my_events_indicator).setVisibility(View.GONE);
			} else {
				findViewById(R.id.all_events_indicator).setVisibility(View.GONE);
				findViewById(R.id.my_events_indicator).setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			// not used
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
			// not used
		}
	};

	//--------------------------------------------------------
	// Callbacks
	//--------------------------------------------------------

	private IRequestHandler mEventsHandler = new AbstractRequestHandler() {

		@Override
		public void consumeData(final JSONObject response) {
			try {
				final SharedPrefsManager manager = new SharedPrefsManager(EventsActivity.this);
				mEventsSeen = manager.getEventsSeen();
				mAllEventsAdapter.setEventsSeen(mEventsSeen);
				
				mAllEvents = new ArrayList<Event>();
				// A missing "results" key gives null, the loop then throws, and the catch leaves
				// mAllEvents as the empty list just created.
				final JSONArray results = response.optJSONArray("results");

				final JSONDeserializer<Event> deserializer = new JSONDeserializer<Event>().use(null, Event.class);

				for (int i = 0; i < results.length(); i++) {
					final Event event = deserializer.deserialize(results.getJSONObject(i).toString());
					mAllEvents.add(event);
				}
			} catch (Exception error) {
				Logger.error("", error);
			}
		}

		@Override
		public void onComplete() {
			try{
			mBannerManager.toggleView(IBannerAnimationManager.eType.ANY, false);
			// The list is bound 500 ms after the banner is hidden rather than immediately.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					bindAllEventsList();
				}
			}, 500);
			} catch (Exception error) {
				Logger.error("", error);
			}
		}
	};

	private IRequestHandler mMyEventsHandler = new AbstractRequestHandler() {
		@Override
		public void consumeData(final JSONObject response) {
			try {
				final JSONArray results = response.optJSONArray("results");
				final EventsDBHelper helper = new EventsDBHelper(EventsActivity.this);
				
				final SharedPrefsManager manager = new SharedPrefsManager(EventsActivity.this);
				final JSONObject eventsSeen = manager.getEventsSeen();
				
				// Null or empty results skip the loop, but the seen map is still saved below.
				if (results != null && results.length() > 0) {
					for (int i = 0; i < results.length(); i++) {
						final JSONDeserializer<Event> deserializer = new JSONDeserializer<Event>().use(null, Event.class);
						final Event event = deserializer.deserialize(results.getJSONObject(i).toString());
						helper.insertEvent(event);
						eventsSeen.put(event.getId() + "", true);
						// The request is only sent when mMyEvents is empty, so appending here
						// builds the list from nothing.
						mMyEvents.add(event);
					}
				}
				
				// Every event fetched here is marked seen in one save, after the loop finishes.
				manager.saveEventsSeen(eventsSeen);
			} catch (JSONException error) {
				Logger.error("", error);
			}
		}

		@Override
		public void onComplete() {
			try {
				// Runs even when the response was empty, binding whatever mMyEvents holds.
				mMyEventsAdapter.setList(mMyEvents);
			} catch (Exception error) {
				Logger.error("", error);
			}
		}
	};
}
