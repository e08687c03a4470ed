package com.ixnovio.canwenetwork.messages.impl;

import android.content.Context;

import com.ixnovio.canwenetwork.AbstractBaseActivity;
import com.ixnovio.canwenetwork.banners.IBannerAnimationManager;
import com.ixnovio.canwenetwork.messages.IMessageThreadQueue;
import com.ixnovio.canwenetwork.model.IThreadSummary;
import com.ixnovio.canwenetwork.model.impl.ThreadSummary;
import com.ixnovio.canwenetwork.network.IRequest;
import com.ixnovio.canwenetwork.network.IRequestSender;
import com.ixnovio.canwenetwork.network.impl.AbstractRequestHandler;
import com.ixnovio.canwenetwork.network.impl.GetThreadSummariesRequest;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.canwenetwork.utils.SharedPrefsManager;

import flexjson.JSONDeserializer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Caches fetched thread summaries and hands them out BATCH_SIZE at a time. Plain threads and
 * search results are kept in separate lists, and mOffset counts how many items of the active list
 * have been handed out.
 */
public class MessageThreadQueue implements IMessageThreadQueue {

	private ArrayList<IThreadSummary> mThreads = new ArrayList<IThreadSummary>();
	private ArrayList<IThreadSummary> mSearchItems = new ArrayList<IThreadSummary>();
	// the handler of the request sent last
	private AbstractRequestHandler mThreadSummariesHandler;

	/**
	 * Each request gets its own handler, which files the page under the query the request was
	 * sent with.
	 */
	private class ThreadSummariesHandler extends AbstractRequestHandler {

		private String mRequestQuery = mQuery;

		@Override
		public void consumeData(JSONObject jsonResponse) {
			try {
				// The "results" array is deserialized as a list of ThreadSummary. Any parse
				// failure is logged and the batch is dropped.
				ArrayList<IThreadSummary> threads = new JSONDeserializer<ArrayList<IThreadSummary>>().use(null, ArrayList.class).use("values", ThreadSummary.class).deserialize(jsonResponse.getJSONArray("results").toString());

				Logger.debug("size: " + threads.size());
				// A non-empty query sends results to the search list so the cached thread list is
				// left alone; results of a search no longer set are dropped.
				if (mRequestQuery.length() > 0) {
					if (mRequestQuery.equals(mQuery)) {
						mSearchItems.addAll(threads);
					}
				} else {
					mThreads.addAll(threads);
					// A short page is the server's last one.
					mEndOfList = threads.size() < BATCH_SIZE;
				}
				
				// Only the first page of unfiltered threads is saved to preferences, and it is
				// saved as the whole mThreads list.
				if (mOffset == 0 && mRequestQuery.length() == 0) {
					mPrefsManager.saveThreadSummaries(mThreads);
				}
			} catch (Exception e) {
				Logger.error("", e);
			}
		}
		
		@Override
		public void onComplete() {
			// Only the request sent last clears the in-flight flag and answers; an earlier one, such
			// as a page of plain threads overtaken by a search, has only filed its page.
			if (this == mThreadSummariesHandler) {
				// Clears the in-flight flag before getNextSet so that a pending callback can
				// receive the new data or an empty list.
				mIsMakingRequest = false;

				// mCallback is still set only if getNextSet found nothing cached while this
				// request was out, so that caller is answered now.
				if (mCallback != null) {
					getNextSet(mCallback);
				}
			}
			
			((AbstractBaseActivity) mContext).mBannerManager.toggleView(IBannerAnimationManager.eType.INFO, false);
		}
		
		@Override
		public void onError(IRequest request) {
			try {
				if (mCallback != null) {
					// Any waiting caller gets an empty list so it is not left hanging.
					mCallback.callback(new ArrayList<IThreadSummary>());
				}
				mIsMakingRequest = false;
				super.onError(request);
			} catch (Exception e) {
				Logger.error("", e);
			}
		}
	}
	
	private boolean mIsMakingRequest;
	private boolean mEndOfList;
	private IThreadsCallback mCallback;
	private int mOffset = 0;
	private int mPreviousOffset = 0;
	private String mQuery = "";
	private Context mContext;

	private IRequestSender mSender;
	private SharedPrefsManager mPrefsManager;
	
	public MessageThreadQueue(Context context, IRequestSender sender, SharedPrefsManager prefsManager){
		mSender = sender;
		mContext = context;
		mPrefsManager = prefsManager;
	}

	@Override
	public void init() {
		mIsMakingRequest = true;
		mThreadSummariesHandler = new ThreadSummariesHandler();
		// Uses the current offset and query; setQuery resets the offset to 0 before calling this.
		mSender.send(new GetThreadSummariesRequest(BATCH_SIZE, mOffset, mQuery), mThreadSummariesHandler, mContext);
	}

	@Override
	public void getNextSet(final IThreadsCallback callback) {
		try {	
			mCallback = callback;
			// The search list is used whenever a query is set.
			final ArrayList<IThreadSummary> items = mQuery.length() > 0 ? mSearchItems : mThreads;
			// Hand out the next cached batch; if the cache ends on a full batch, request another
			if (getOffset() < items.size()) {
				// The end index is clamped to the list size. For example, with 30 items at offset
				// 25 this yields items 25 to 29.
				List<IThreadSummary> subList = items.subList(getOffset(), getOffset() + BATCH_SIZE > items.size() ? items.size() : getOffset() + BATCH_SIZE);
				Logger.debug("size: " + subList.size());
				mOffset += subList.size();
				if (mCallback != null) {
					mCallback.callback(subList);
					// Cleared so that onComplete does not deliver the same request a second time.
					mCallback = null;
				}
				
				// A size that is a multiple of BATCH_SIZE suggests the server may have more, so
				// the next page is prefetched. For example, 50 items fetches again and 37 does
				// not.
				if (items.size() % BATCH_SIZE == 0) {
					mIsMakingRequest = true;
					mThreadSummariesHandler = new ThreadSummariesHandler();
					Logger.debug("Sending request to git moar");
					mSender.send(new GetThreadSummariesRequest(BATCH_SIZE, mOffset, mQuery),
						mThreadSummariesHandler,
						mContext);
				}
			} else if (!mIsMakingRequest) {
				// Nothing cached and no request pending, so the caller receives an empty list. If
				// a request is pending, the callback is kept and onComplete answers it.
				mCallback.callback(new ArrayList<IThreadSummary>());
				// Cleared so that a later request does not answer this caller again.
				mCallback = null;
			}
		} catch (Exception e) {
			Logger.error("", e);
		}
	}

	@Override
	public boolean hasMoreThreads() {
		Logger.debug("hasMoreThreads - Threads.size: " + mThreads.size() + " Offset: " + mOffset);
		
		// Checks only the unfiltered thread list. More is assumed while the offset sits on a batch
		// boundary, for example 25 or 50, unless every cached thread is out and the server's last
		// page has come.
		return mThreads.size() > 0 && mOffset % BATCH_SIZE == 0 && (mOffset < mThreads.size() || !mEndOfList);
	}

	@Override
	public void setQuery(String query) {
		try {
			mQuery = query;
			// Saves the browsing position so clearQuery can return to it.
			mPreviousOffset = getOffset();
			mOffset = 0;
			mSearchItems.clear();
			init();
		} catch (Exception e) {
			Logger.error("", e);
		}
	}

	@Override
	public void clearQuery() {
		try {
			mQuery = "";
			mSearchItems.clear();
			// Restores the position in mThreads saved when the search began.
			mOffset = mPreviousOffset;
		} catch (Exception e) {
			Logger.error("", e);
		}
	}

	@Override
	public int getOffset() {
		return mOffset;
	}
}
