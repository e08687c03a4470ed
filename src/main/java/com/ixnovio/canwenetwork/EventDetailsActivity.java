/*
 * Shows one event's details, loading the event id from the launching intent. A background task
 * first reads any cached copy from the local events database and marks the id as seen in shared
 * preferences. With a cached copy the screen renders it at once and asks the service for changes
 * since its last-modified value; otherwise it asks for the full details. The event handler
 * deserializes the response into mEvent, keeps the database row in step with the going flag, and
 * on completion hides the banner and renders. The join checkbox only changes locally; onStop sends
 * an add or remove attendee request when it differs from mEvent, and that handler flips the flag,
 * updates the database and broadcasts so the events list reloads.
 */
package com.ixnovio.canwenetwork;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnovio.canwenetwork.banners.IBannerAnimationManager;
import com.ixnovio.canwenetwork.db.EventsDBHelper;
import com.ixnovio.canwenetwork.model.Event;
import com.ixnovio.canwenetwork.network.IRequest;
import com.ixnovio.canwenetwork.network.IRequestHandler;
import com.ixnovio.canwenetwork.network.IRequestSender;
import com.ixnovio.canwenetwork.network.impl.AbstractRequestHandler;
import com.ixnovio.canwenetwork.network.impl.DeleteAttendeeRequest;
import com.ixnovio.canwenetwork.network.impl.GetEventDetailsRequest;
import com.ixnovio.canwenetwork.network.impl.PostAttendeeRequest;
import com.ixnovio.canwenetwork.network.impl.RequestSender;
import com.ixnovio.canwenetwork.ui.EventDetailsMapOverlay;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.canwenetwork.utils.RemoteImageLoader;
import com.ixnovio.canwenetwork.utils.SharedPrefsManager;
import com.ixnovio.canwenetwork.utils.UIUtil;
import com.ixnovio.insights.Insights;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import org.json.JSONObject;

/**
 * Event details screen. Displays the event information as well as a map view
 * with location of event.
 */

public class EventDetailsActivity extends AbstractHeadingActivity {
	/**
	 * Intent extra key for the event id, read with getLongExtra, so callers must put a long value.
	 */
	public static final String KEY_EVENT_ID = "EventId";
	/**
	 * Broadcast action sent after an attendance request completes; EventsActivity registers for it
	 * and reloads its My Events list.
	 */
	public static final String UPDATE_MYEVENTS_INTENT = "com.ixnovio.canwenetwork.update_my_events";

	private TextView mAttendeeCount, mName, mSubTitle, mDate, mAddy, mDistance, mDescription;
	private ImageView mIcon;
	/**
	 * Null until LoadEventTask finds a cached row or mEventHandler deserializes a response; the
	 * task, both handlers, rendering, onStop and two click methods all share it.
	 */
	private Event mEvent;
	/**
	 * Holds -1 when the launching intent carries no id extra.
	 */
	private Long mEventId;
	private CheckBox mJoinButton;
	/**
	 * Set from string resources in onCreate and used both as checkbox labels and as the status
	 * value sent with the attendance analytics event.
	 */
	private static String GOING, JOIN;
	
	//--------------------------------------------------------
	// Lifecycle
	//--------------------------------------------------------

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			setMainContent(R.layout.event_details);

            // Resolved before any load starts, since updateUI and joinButtonClick read these
            // labels.
            GOING = getResources().getString(R.string.going);
            JOIN = getResources().getString(R.string.join);

			setHeader(getResources().getString(R.string.event_details));

			initUI();

			// With no extra the default -1 skips the load, so the details container is never made
			// visible.
			mEventId = getIntent().getLongExtra(KEY_EVENT_ID, -1);
			
			if (mEventId != -1) {
				new LoadEventTask().execute();
			}
			
			// Initialize Insights session
	        Insights.startSession("YOUR_INSIGHTS_APP_KEY", null, 20, this);
			
			// Send Page View
			final String[] params = {"event_id"};
			// String concatenation turns the id into text, e.g. 42 becomes "42", or "-1" when no
			// id was passed.
			final String[] params_values = {mEventId + ""};
			Insights.addEvent("Page View - Event Detail", params, params_values);
		} catch (Exception error) {
			Logger.error("", error);
		}
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		try {
			// True only when the checkbox differs from the known going flag, e.g. going=false and
			// checked=true; toggling twice before leaving sends nothing.
			if ((!mEvent.getGoing() && mJoinButton.isChecked()) ||
					(mEvent.getGoing() && !mJoinButton.isChecked())) {
				IRequest request;
				
				// The branch follows the stored flag rather than the checkbox: going=true here
				// means the user unchecked, so the attendee is removed.
				if (mEvent.getGoing()) {
					request = new DeleteAttendeeRequest(mEvent.getId());
				} else {
					request = new PostAttendeeRequest(mEvent.getId());
				}
				
				final IRequestSender sender = new RequestSender();
				// mAttendeeHandler flips mEvent's going flag once the service answers.
				sender.send(request, mAttendeeHandler, this);
			}
		}catch (Exception error) {
			Logger.error("", error);
		}
	}

	//--------------------------------------------------------
	// Initializations
	//--------------------------------------------------------	

	private void initUI() {
		try{
		mAttendeeCount = (TextView) findViewById(R.id.num_attendees);
		mIcon = (ImageView) findViewById(R.id.event_image);

		mName = (TextView) findViewById(R.id.event_title);
		mSubTitle = (TextView) findViewById(R.id.event_subtitle);
		mDate = (TextView) findViewById(R.id.event_time_label);
		mAddy = (TextView) findViewById(R.id.event_address);
		mDistance = (TextView) findViewById(R.id.event_distance);
		mJoinButton = (CheckBox) findViewById(R.id.btn_join);
		mDescription = (TextView) findViewById(R.id.event_description);

		mIcon.setBackgroundResource(R.drawable.profile_pic_event_states);
		
		UIUtil.setFont(mAttendeeCount, UIUtil.CWNFont.MUSEO_500_SANS, this);
		
		UIUtil.setFont(mName, UIUtil.CWNFont.NEVIS, this);
		UIUtil.setFont(mSubTitle, UIUtil.CWNFont.MUSEO_500_SANS_IT, this);
		UIUtil.setFont(mDate, UIUtil.CWNFont.MUSEO_500_SANS, this);
		UIUtil.setFont(mAddy, UIUtil.CWNFont.MUSEO_500_SANS, this);
		UIUtil.setFont(mDistance, UIUtil.CWNFont.MUSEO_500_SANS_IT, this);
		
		UIUtil.setFont(mJoinButton, UIUtil.CWNFont.NEVIS, this);
		UIUtil.setFont((TextView) findViewById(R.id.desc_label), UIUtil.CWNFont.NEVIS, this);
		UIUtil.setFont(mDescription, UIUtil.CWNFont.MUSEO_500_SANS, this);
		
		UIUtil.fixDivider(findViewById(R.id.div));
		}catch (Exception error) {
			Logger.error("", error);
		}
	}

	/**
	 * Needs a non-null mEvent; runs once for a cached copy and again for fresh data, and sets the
	 * checkbox from the stored flag so onStop sees no difference until the user toggles it.
	 */
	private void updateUI() {
		try {
		initMapView();
		
		final Resources res = getResources();

		// Exactly 1 attendee picks the singular string; any other count, including 0 or 5, is
		// formatted into the plural string.
		mAttendeeCount.setText(mEvent.getNumAttendees() == 1 ? res.getString(R.string.networking_here_single)
				: String.format(res.getString(R.string.networking_here_plural), mEvent.getNumAttendees()));

		RemoteImageLoader.loadImage(mEvent.getImage(), mIcon, this);
		mName.setText(mEvent.getTitle());
		mSubTitle.setText(mEvent.getSubTitle());
		mDate.setText(mEvent.getTimeLabel());
		mAddy.setText(mEvent.getAddress());
		mDistance.setText(mEvent.getDistanceInLocalUnits());
		
		mJoinButton.setText(mEvent.getGoing() ? GOING : JOIN);
		mDescription.setText(mEvent.getDescription());

		mJoinButton.setChecked(mEvent.getGoing());
		}catch (Exception error) {
			Logger.error("", error);
		}
	}

	private void initMapView() {
		try {
		final MapView mapView = (MapView) findViewById(R.id.map_view);
		final MapController mapController = mapView.getController();

		// GeoPoint takes integer microdegrees: latitude 43.6532 becomes 43653200, with the int
		// cast dropping any fraction.
		final GeoPoint point = new GeoPoint((int) (mEvent.getLat() * 1E6), (int) (mEvent.getLng() * 1E6));

		mapController.setCenter(point);
		mapController.setZoom(15);

		final EventDetailsMapOverlay eventOverlay = new EventDetailsMapOverlay(getResources().getDrawable(
				R.drawable.map_pin));

		eventOverlay.addOverlay(new OverlayItem(point, "", ""));
		// The pin of an earlier render (the cached copy) is dropped, so a refresh leaves one.
		mapView.getOverlays().clear();
		mapView.getOverlays().add(eventOverlay);
		// Any finger lift on the map opens the address in a maps app, and returning true consumes
		// every touch, so the map cannot be panned by dragging.
		mapView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					onAddressClick(v);
					break;
				}
				return true;
			}
		});
		}catch (Exception error) {
			Logger.error("", error);
		}
	}

	//--------------------------------------------------------
	// View Listeners
	//--------------------------------------------------------

	public void numAttendeesClick(final View v) {
		try {
			final String[] params = {"event_id"};
			final String[] params_values = {mEventId + ""};
			Insights.addEvent("Event Attendees Pressed", params, params_values);
			
			// The attendee list opens only for a positive count; the whole event is passed as a
			// JSON string under the "Event" extra.
			if (mEvent.getNumAttendees() > 0) {
				final Intent i = new Intent(this, EventAttendeesActivity.class);
				i.putExtra("Event", new JSONSerializer().serialize(mEvent));
				
				startActivity(i);
			}
		} catch (Exception error) {
			Logger.error("", error);
		}
	}

	/**
	 * Only relabels the checkbox and logs analytics; the attendance request itself waits until
	 * onStop.
	 */
	public void joinButtonClick(final View v) {
		final CheckBox check = (CheckBox) v;
		check.setText(check.isChecked() ? GOING : JOIN);
		
		// Send Event
		final String[] params = {"event_id", "status"};
		final String[] params_values = {mEventId + "", check.isChecked() ? GOING : JOIN};
		Insights.addEvent("Event Attendance Status Updated", params, params_values);
	}

	public void onAddressClick(final View v) {
		// Send Event
		final String[] params = {"event_id"};
		final String[] params_values = {mEventId + ""};
		Insights.addEvent("Event Address Pressed", params, params_values);
		
		// Open the event location in a maps app.
		final String uri = "geo:" + mEvent.getLat() + "," + mEvent.getLng()
				+ "?q=" + Uri.encode(mEvent.getAddress());
		startActivity(new Intent(android.content.Intent.ACTION_VIEW,
				Uri.parse(uri)));
	}

	//--------------------------------------------------------
	// Collaborators
	//--------------------------------------------------------

	private IRequestHandler mAttendeeHandler = new AbstractRequestHandler() {

		@Override
		public void consumeData(final JSONObject response) {
			// The request was chosen from the same flag, so a success while going=true means
			// removal: the row is deleted, otherwise the event is stored so My Events lists it.
			final EventsDBHelper helper = new EventsDBHelper(EventDetailsActivity.this);
			
			if (mEvent.getGoing()) {
				mEvent.setGoing(false);
				helper.deleteEvent(mEvent.getId());
			} else {
				mEvent.setGoing(true);
				helper.insertEvent(mEvent);
			}
		}
		
		@Override
		public void onComplete() {
			// Sent from onComplete so the events list reloads My Events from the database.
			sendBroadcast(new Intent(UPDATE_MYEVENTS_INTENT));
		}
	};

	private IRequestHandler mEventHandler = new AbstractRequestHandler() {
		@Override
		public void onComplete() {
			// Hides the info banner that LoadEventTask showed before the request.
			mBannerManager.toggleView(IBannerAnimationManager.eType.ANY, false);
			
			// Stays null when nothing was cached and the response was empty or failed to
			// deserialize, leaving the container hidden.
			if (mEvent != null) {
				findViewById(R.id.event_details_container).setVisibility(View.VISIBLE);
				updateUI();
			}
		}

		@Override
		public void consumeData(final JSONObject response) {
			try {
				// An empty JSON object leaves mEvent as it was, e.g. the cached copy already on
				// screen.
				if (response.length() > 0) {
					// Binds the root of the JSON to Event, since the response carries no class
					// hint.
					final JSONDeserializer<Event> deserializer = new JSONDeserializer<Event>().use(null, Event.class);
					mEvent = deserializer.deserialize(response.toString());
					
					// If user is going, update event in database
					if (mEvent != null && mEvent.getGoing()) {
						final EventsDBHelper helper = new EventsDBHelper(EventDetailsActivity.this);
						// Deleting before inserting replaces the stored row with the fresh data
						// instead of adding a second one.
						helper.deleteEvent(mEvent.getId());
						helper.insertEvent(mEvent);
					} else if (mEvent != null) {
						// Not going any more: the stored row goes, as My Events holds going events only.
						new EventsDBHelper(EventDetailsActivity.this).deleteEvent(mEvent.getId());
					}
				}
			} catch (Exception error) {
				Logger.error("", error);
			}
		}
	};

	/**
	 * Runs the database and preference reads off the main thread; onPostExecute then touches views
	 * and sends requests on it.
	 */
	private class LoadEventTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			
			// This banner stays up until mEventHandler.onComplete hides it.
			mBannerManager.toggleView(IBannerAnimationManager.eType.INFO, true);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				final EventsDBHelper helper = new EventsDBHelper(EventDetailsActivity.this);
				mEvent = helper.getEvent(mEventId);
				
				final SharedPrefsManager manager = new SharedPrefsManager(EventDetailsActivity.this);
				final JSONObject eventsSeen = manager.getEventsSeen();
				// Records the id as a string key with true, e.g. "42": true; EventsActivity
				// re-reads this map to update its seen markers.
				eventsSeen.put(mEventId + "", true);
				manager.saveEventsSeen(eventsSeen);
				
				Logger.debug("Saved seen events: " + eventsSeen.toString());
			} catch (Exception error) {
				Logger.error("", error);
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			try {
				final IRequestSender sender = new RequestSender();

				// If there is no local cached data, make full request
				if (mEvent == null) {
					sender.send(new GetEventDetailsRequest(mEventId), mEventHandler,
							EventDetailsActivity.this);
				} else {
					// Show UI with cached data
					findViewById(R.id.event_details_container).setVisibility(View.VISIBLE);
					updateUI();
					
					// Get updated data from service
					Logger.debug("last modified: " + mEvent.getLastModified());
					// Passes the cached last-modified value so the service can answer with changes
					// only.
					sender.send(new GetEventDetailsRequest(mEventId, mEvent.getLastModified()), 
							mEventHandler, EventDetailsActivity.this);
				}
			} catch (Exception error) {
				Logger.error("", error);
			}
		}
	};
}
