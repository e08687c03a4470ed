package com.ixnovio.canwenetwork.groups.impl;

import android.content.Context;

import com.ixnovio.canwenetwork.groups.INetworkGroupDetailsItem;
import com.ixnovio.canwenetwork.groups.INetworkGroupDetailsQueue;
import com.ixnovio.canwenetwork.network.IRequest;
import com.ixnovio.canwenetwork.network.IRequestSender;
import com.ixnovio.canwenetwork.network.impl.AbstractRequestHandler;
import com.ixnovio.canwenetwork.network.impl.GetNetworkDetailsRequest;
import com.ixnovio.canwenetwork.utils.Logger;

import flexjson.JSONDeserializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps one list for browsing and one for search results, each with its own offset and end flag,
 * so clearing a search resumes browsing where it stopped.
 */
public class NetworkGroupDetailsQueue implements INetworkGroupDetailsQueue {
	private Context mContext;
	private IRequestSender mSender;
	private final String KEY_VALUES = "values";
	private final String KEY_HEADLINE = "headline";
	private final String KEY_END_OF_LIST = "end_of_list";
	private int mOffset = 0;
	private int mPreviousOffset = 0;
	private String mQuery = "";
	private String mUrl = "";
	private ArrayList<INetworkGroupDetailsItem> mItems = new ArrayList<INetworkGroupDetailsItem>();
	private ArrayList<INetworkGroupDetailsItem> mSearchItems = new ArrayList<INetworkGroupDetailsItem>();
	private ISetReceiver mReceiver;
	private boolean mIsMakingRequest = false;
	private boolean mEndOfList = false;
	private boolean mPreviousEndOfList = false;
	// The query of each page asked for and not yet answered, oldest first (the sender answers in
	// that order), and the query of the page being parsed.
	private Queue<String> mSentQueries = new ConcurrentLinkedQueue<String>();
	private String mPageQuery = "";

	/**
	 * All three callbacks change shared queue state. consumeData runs on the sender's thread, so it
	 * parses a whole page under the queue's lock, which getNextSet also holds: a set is never handed
	 * out from a page that is half parsed.
	 */
	private AbstractRequestHandler mGetDetailsHandler = new AbstractRequestHandler() {
		@Override
		public void consumeData(JSONObject jsonResponse) {
			synchronized (NetworkGroupDetailsQueue.this) {
				try {
					System.out.println("consumeData");
					JSONArray results = jsonResponse.getJSONArray("results");
					// A page resent after an error is taken as asked with the current query.
					mPageQuery = mSentQueries.isEmpty() ? mQuery : mSentQueries.poll();
					// Read before parsing, so getNextSet called from onComplete already knows
					// whether to ask for more. A page of an earlier search is dropped; a browse page
					// that comes back during a search keeps the browse flag that clearQuery restores.
					if (mPageQuery.equals(mQuery)) {
						mEndOfList = jsonResponse.getBoolean(KEY_END_OF_LIST);
					} else if (mPageQuery.length() > 0) {
						return;
					} else {
						mPreviousEndOfList = jsonResponse.getBoolean(KEY_END_OF_LIST);
					}
					for (int i = 0; i < results.length(); i++) {
						parseDetailItems(results.getJSONObject(i));
					}
				} catch (Exception e) {
					Logger.error("", e);
				}
			}
		}

		@Override
		public void onComplete() {
			try {
				// Cleared before getNextSet so an empty result can reach the receiver instead of
				// being held back by a running request.
				mIsMakingRequest = false;
				// mReceiver is only non-null here if the last getNextSet found nothing to hand out
				// and is still waiting.
				if (mReceiver != null) {
					System.out.println("mReceiver not null so calling getNextSet");
					getNextSet(mReceiver);
				}
			} catch (Exception e) {
				Logger.error("", e);
			}
		}

		@Override
		public void onError(IRequest request) {
			super.onError(request);
			mSentQueries.poll();
			// A waiting receiver gets an empty list so it does not wait forever.
			if (mReceiver != null) {
				mReceiver.onReceive(new ArrayList<INetworkGroupDetailsItem>());
			}
			mIsMakingRequest = false;
		}

	};

	public NetworkGroupDetailsQueue(Context context, IRequestSender sender, String url) {
		mContext = context;
		mSender = sender;
		mUrl = url;
	}

	@Override
	public void init() {
		mIsMakingRequest = true;
		Logger.debug("sending from init");
		mSentQueries.add(mQuery);
		mSender.send(new GetNetworkDetailsRequest(mUrl, getOffset(), mQuery, BATCH_SIZE), mGetDetailsHandler, mContext);
	}

	@Override
	public synchronized void getNextSet(ISetReceiver receiver) {
		try {
			mReceiver = receiver;
			// A non-empty query selects the search list; setQuery with "" therefore reads and
			// fills the browse list.
			ArrayList<INetworkGroupDetailsItem> items = mQuery.length() > 0 ? mSearchItems : mItems;
			if (getOffset() < items.size()) {
				int endIndex = items.size();
				// Cuts the batch short at the list end, e.g. offset 50 of 60 items gives 50..60.
				if (getOffset() + BATCH_SIZE <= items.size()) { // or to see if we have BATCH_SIZE num left
					endIndex = getOffset() + BATCH_SIZE;
				}
				// subList is a view of the live list, so the receiver sees it change when later
				// responses add items.
				List<INetworkGroupDetailsItem> set = items.subList(getOffset(), endIndex);
				Logger.debug("size: " + set.size());
				// Always advances by a full batch, so a short batch puts offset past the size and
				// the next call waits for the request.
				mOffset += BATCH_SIZE;
				if (mReceiver != null) {
					mReceiver.onReceive(set);
					// Cleared so onComplete does not push a second batch the caller did not ask
					// for.
					mReceiver = null;
				}
				if (!mEndOfList) {
					mIsMakingRequest = true;
					Logger.debug("Sending request to git moar");
					// Prefetches the next page at the new offset while the caller shows the
					// current batch.
					mSentQueries.add(mQuery);
					mSender.send(new GetNetworkDetailsRequest(mUrl, getOffset(), mQuery, BATCH_SIZE), mGetDetailsHandler, mContext);
				}
			} else {
				// If a request is running, mReceiver stays set and onComplete answers it later.
				if (!mIsMakingRequest) {
					receiver.onReceive(new ArrayList<INetworkGroupDetailsItem>());
				}
			}
		} catch (Exception e) {
			Logger.error("", e);
		}
	}

	@Override
	public void setQuery(String query) {
		mQuery = query;
		// Saves the browse position and end flag so clearQuery can restore them.
		mPreviousOffset = getOffset();
		mOffset = 0;
		mPreviousEndOfList = mEndOfList;
		mSearchItems.clear();
		init();
	}

	@Override
	public void clearQuery() {
		mQuery = "";
		mSearchItems.clear();
		// Restores browsing; a search page still running is dropped when it comes back.
		mOffset = mPreviousOffset;
		mEndOfList = mPreviousEndOfList;
	}

	@Override
	public boolean hasMoreItems() {
		boolean hasNext = false;
		try {
			// Also true while a request runs, so callers keep asking until the response settles
			// it.
			int size = mQuery.length() > 0 ? mSearchItems.size() : mItems.size();
			Logger.debug("offset: " + getOffset() + " size: " + size);
			if (getOffset() < size || mIsMakingRequest) {
				hasNext = true;
			}
			Logger.debug("has moar matches: " + (getOffset() < size));
		} catch (Exception e) {
			Logger.error("", e);
		}
		return hasNext;
	}

	@Override
	public int getOffset() {
		return mOffset;
	}

	@Override
	public void parseDetailItems(JSONObject detailItem) {
		try {
			String headline = detailItem.getString(KEY_HEADLINE);
			JSONArray values = detailItem.getJSONArray(KEY_VALUES);
			for (int i = 0; i < values.length(); i++) {
				// Each value becomes a NetworkGroupDetailsItem; an error stops the group there and
				// keeps items already added.
				INetworkGroupDetailsItem item = new JSONDeserializer<INetworkGroupDetailsItem>().use(null, NetworkGroupDetailsItem.class).deserialize(
						values.getJSONObject(i).toString());
				item.setGroupHeadline(headline);
				// The list is picked by the query the page was asked with, not the query now.
				if (mPageQuery.length() > 0) {
					mSearchItems.add(item);
				} else {
					mItems.add(item);
				}
			}
		} catch (Exception e) {
			Logger.error("", e);
		}
	}

}
