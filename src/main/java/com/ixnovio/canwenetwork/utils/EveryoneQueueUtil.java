package com.ixnovio.canwenetwork.utils;

import android.location.Location;
import android.widget.Toast;

import com.ixnovio.canwenetwork.EveryoneActivity;
import com.ixnovio.canwenetwork.R;
import com.ixnovio.canwenetwork.model.User;
import com.ixnovio.canwenetwork.network.IRequestSender;
import com.ixnovio.canwenetwork.network.impl.AbstractRequestHandler;
import com.ixnovio.canwenetwork.network.impl.GetUsersRequest;
import com.ixnovio.canwenetwork.network.impl.RequestSender;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pages through the users nearest a location (or a typed address), nearest first. The first page
 * goes to EveryoneActivity.initializeEveryoneQueueCallback; each later page is fetched when
 * getNextSet finds nothing buffered, and handed on through EveryoneActivity.getNextUserSet once
 * it arrives.
 */
public class EveryoneQueueUtil {
	private static final int BATCH_SIZE = 10;
	private static final String KEY_END_OF_LIST = "end_of_list";

	private EveryoneActivity mActivity;
	private IRequestSender mSender = new RequestSender();
	private Location mLocation;
	private String mAddress;
	private int mOffset = 0;
	private boolean mEndOfList = false;
	private boolean mIsMakingRequest = false;
	private boolean mIsFirstSet = true;
	private boolean mIsWaiting = false;
	/** Filled by consumeData on the sender's thread, handed out on the main thread. */
	private ArrayList<User> mReceived = new ArrayList<User>();
	private ArrayList<User> mBuffer = new ArrayList<User>();

	private AbstractRequestHandler mUsersHandler = new AbstractRequestHandler() {
		@Override
		public void consumeData(JSONObject data) {
			try {
				JSONArray results = data.getJSONArray("results");
				// Without an end_of_list flag, a page shorter than BATCH_SIZE ends the list:
				// asking for 10 and getting 4 means there are no more.
				mEndOfList = data.optBoolean(KEY_END_OF_LIST, results.length() < BATCH_SIZE);
				for (int i = 0; i < results.length(); i++) {
					mReceived.add(new User(results.getJSONObject(i)));
				}
			} catch (Exception e) {
				Logger.error("EveryoneQueueUtil_consumeData", e);
			}
		}

		@Override
		public void onComplete() {
			try {
				mIsMakingRequest = false;
				mOffset += mReceived.size();
				mBuffer.addAll(mReceived);
				mReceived.clear();
				if (mIsFirstSet) {
					mIsFirstSet = false;
					List<User> firstSet = new ArrayList<User>(mBuffer);
					mBuffer.clear();
					// An empty first page tells the user no one was found, but the activity still
					// gets the empty list to set up with.
					if (firstSet.isEmpty()) {
						Toast.makeText(mActivity, R.string.everyone_no_people_found, Toast.LENGTH_LONG).show();
					}
					mActivity.initializeEveryoneQueueCallback(firstSet);
				} else if (mIsWaiting) {
					mIsWaiting = false;
					mActivity.getNextUserSet();
				}
			} catch (Exception e) {
				Logger.error("EveryoneQueueUtil_onComplete", e);
			}
		}
	};

	public EveryoneQueueUtil(Location location, EveryoneActivity activity) {
		mLocation = location;
		mActivity = activity;
		requestNextSet();
	}

	public EveryoneQueueUtil(String address, EveryoneActivity activity) {
		mAddress = address;
		mActivity = activity;
		requestNextSet();
	}

	/**
	 * @return the users fetched since the last call, never null; empty while the next page is
	 *         on its way or when there are no more users
	 */
	public List<User> getNextSet() {
		List<User> nextSet = new ArrayList<User>(mBuffer);
		mBuffer.clear();
		if (nextSet.isEmpty() && !mEndOfList) {
			// Set even when a request is already in flight, so that request's onComplete still
			// calls the activity back.
			mIsWaiting = true;
			if (!mIsMakingRequest) {
				requestNextSet();
			}
		}
		return nextSet;
	}

	private void requestNextSet() {
		mIsMakingRequest = true;
		// Each constructor sets only one of the two, and a location takes precedence over an
		// address.
		if (mLocation != null) {
			mSender.send(new GetUsersRequest(mLocation, mOffset, BATCH_SIZE), mUsersHandler, mActivity);
		} else {
			mSender.send(new GetUsersRequest(mAddress, mOffset, BATCH_SIZE), mUsersHandler, mActivity);
		}
	}
}
