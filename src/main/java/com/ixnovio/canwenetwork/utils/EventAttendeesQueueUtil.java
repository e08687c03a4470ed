package com.ixnovio.canwenetwork.utils;

import com.ixnovio.canwenetwork.EventAttendeesActivity;
import com.ixnovio.canwenetwork.model.Event;
import com.ixnovio.canwenetwork.model.User;
import com.ixnovio.canwenetwork.network.IRequestSender;
import com.ixnovio.canwenetwork.network.impl.AbstractRequestHandler;
import com.ixnovio.canwenetwork.network.impl.GetEventAttendeesRequest;
import com.ixnovio.canwenetwork.network.impl.RequestSender;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pages through an event's attendees, the user left out. The first page goes to
 * EventAttendeesActivity.initializeAttendeesQueueCallback; getNextSet hands out what has arrived
 * since and asks for the next page, which the activity's polling picks up.
 */
public class EventAttendeesQueueUtil {
	private static final int BATCH_SIZE = 25;
	private static final String KEY_END_OF_LIST = "end_of_list";

	private EventAttendeesActivity mActivity;
	private Event mEvent;
	private IRequestSender mSender = new RequestSender();
	private int mOffset = 0;
	private boolean mEndOfList = false;
	private boolean mIsMakingRequest = false;
	private boolean mIsFirstSet = true;
	/** Filled by consumeData on the sender's thread, handed out on the main thread. */
	private ArrayList<User> mReceived = new ArrayList<User>();
	private ArrayList<User> mBuffer = new ArrayList<User>();

	private AbstractRequestHandler mAttendeesHandler = new AbstractRequestHandler() {
		@Override
		public void consumeData(JSONObject data) {
			try {
				JSONArray results = data.getJSONArray("results");
				// Without an end_of_list flag, a page shorter than BATCH_SIZE ends the list:
				// asking for 25 and getting 7 means there are no more.
				mEndOfList = data.optBoolean(KEY_END_OF_LIST, results.length() < BATCH_SIZE);
				for (int i = 0; i < results.length(); i++) {
					mReceived.add(new User(results.getJSONObject(i)));
				}
			} catch (Exception e) {
				Logger.error("EventAttendeesQueueUtil_consumeData", e);
			}
		}

		@Override
		public void onComplete() {
			try {
				mIsMakingRequest = false;
				// The offset grows by what actually arrived, so the next request starts right
				// after the last attendee received.
				mOffset += mReceived.size();
				mBuffer.addAll(mReceived);
				mReceived.clear();
				// Only the first page goes straight to the activity. Later pages wait in mBuffer
				// until getNextSet takes them.
				if (mIsFirstSet) {
					mIsFirstSet = false;
					List<User> firstSet = new ArrayList<User>(mBuffer);
					mBuffer.clear();
					mActivity.initializeAttendeesQueueCallback(firstSet);
				}
			} catch (Exception e) {
				Logger.error("EventAttendeesQueueUtil_onComplete", e);
			}
		}
	};

	public EventAttendeesQueueUtil(EventAttendeesActivity activity, Event event) {
		mActivity = activity;
		mEvent = event;
		requestNextSet();
	}

	/**
	 * @return the attendees fetched since the last call; empty while the next page is on its way
	 */
	public List<User> getNextSet() {
		List<User> nextSet = new ArrayList<User>(mBuffer);
		mBuffer.clear();
		// Asks for more only when nothing is buffered, the list has not ended and no request is in
		// flight, so the same offset is not requested twice at once.
		if (nextSet.isEmpty() && !mEndOfList && !mIsMakingRequest) {
			requestNextSet();
		}
		return nextSet;
	}

	private void requestNextSet() {
		// Set before sending so that getNextSet cannot start a second request meanwhile.
		mIsMakingRequest = true;
		mSender.send(new GetEventAttendeesRequest(mEvent.getId(), mOffset, BATCH_SIZE), mAttendeesHandler, mActivity);
	}
}
