package com.ixnovio.canwenetwork.notifications;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnovio.canwenetwork.AbstractSlidingMenuActivity;
import com.ixnovio.canwenetwork.R;
import com.ixnovio.canwenetwork.activities.impl.ConversationActivity;
import com.ixnovio.canwenetwork.adapters.ThreadSummariesListAdapter;
import com.ixnovio.canwenetwork.banners.IBannerAnimationManager;
import com.ixnovio.canwenetwork.messages.IMessageThreadQueue;
import com.ixnovio.canwenetwork.model.IThreadSummary;
import com.ixnovio.canwenetwork.model.impl.ThreadSummary;
import com.ixnovio.canwenetwork.network.IRequestSender;
import com.ixnovio.canwenetwork.network.impl.AbstractRequestHandler;
import com.ixnovio.canwenetwork.network.impl.GetThreadSummariesRequest;
import com.ixnovio.canwenetwork.network.impl.RequestSender;
import com.ixnovio.canwenetwork.utils.Logger;

import flexjson.JSONDeserializer;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Runs the notifications drop-down of the sliding menu screens: it lists the member's latest
 * message threads and shows the number of unread messages on the indicator.
 */
public class NotificationsHelper {

	private AbstractSlidingMenuActivity mActivity;
	private ListView mNotifList;
	private View mContainer;
	private TextView mIndicator;
	private ThreadSummariesListAdapter mAdapter;
	/**
	 * One sender serves the helper's whole life; every refetch goes through it.
	 */
	private IRequestSender mSender = new RequestSender();

	/**
	 * Written on the request's background thread and shown from onComplete on the UI thread.
	 */
	private ArrayList<IThreadSummary> mFetched;

	private AbstractRequestHandler mThreadsHandler = new AbstractRequestHandler() {

		@Override
		public void consumeData(JSONObject jsonResponse) {
			// If parsing fails, mFetched keeps the previous list, so onComplete shows the last
			// good threads again.
			try {
				// Bound the same way as the messages screen binds its threads.
				mFetched = new JSONDeserializer<ArrayList<IThreadSummary>>().use(null, ArrayList.class)
						.use("values", ThreadSummary.class).deserialize(jsonResponse.getJSONArray("results").toString());
			} catch (Exception e) {
				Logger.error("consumeData", e);
			}
		}

		@Override
		public void onComplete() {
			try {
				// Null until a first answer parses. Until then the list stays empty and the
				// indicator stays as it was.
				if (mFetched != null) {
					showThreads(mFetched);
				}
				// A resent fetch raised the loading banner, as the messages screen's does.
				mActivity.mBannerManager.toggleView(IBannerAnimationManager.eType.INFO, false);
			} catch (Exception e) {
				Logger.error("onComplete", e);
			}
		}
	};

	public NotificationsHelper(AbstractSlidingMenuActivity activity, ListView notifList, View container,
			TextView indicator) {
		mActivity = activity;
		mNotifList = notifList;
		mContainer = container;
		mIndicator = indicator;

		// Paging stays off: the panel shows only the latest threads.
		mAdapter = new ThreadSummariesListAdapter(activity, new ArrayList<IThreadSummary>(), false);
		mNotifList.setAdapter(mAdapter);
		// The empty view is looked up inside the container, so it must be one of its children.
		mNotifList.setEmptyView(mContainer.findViewById(R.id.empty_notifs));
		// A row opens its conversation as a row of the messages screen does, and the panel closes.
		mNotifList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					IThreadSummary thread = mAdapter.getItem(position);
					Intent intent = new Intent(mActivity, ConversationActivity.class);
					intent.putExtra(ConversationActivity.KEY_USER_ID, thread.getOtherUser().getId());
					intent.putExtra(ConversationActivity.KEY_USER_NAME, thread.getOtherUser().getFullName());
					mActivity.startActivity(intent);
					// A click can only come from the shown list, so here the toggle closes the
					// panel.
					toggleNotificationsView();
				} catch (Exception e) {
					Logger.error("onItemClick", e);
				}
			}
		});
	}

	/**
	 * Asks the server for the latest threads; the list and the indicator update when they arrive.
	 */
	public void refetchNotifications() {
		// Offset 0 and an empty query always ask for the newest BATCH_SIZE threads, unfiltered,
		// because GetThreadSummariesRequest drops an empty query.
		mSender.send(new GetThreadSummariesRequest(IMessageThreadQueue.BATCH_SIZE, 0, ""), mThreadsHandler,
				mActivity);
	}

	public boolean isVisible() {
		// Only VISIBLE counts as shown. An INVISIBLE container reads as closed, and toggling it
		// opens it.
		return mContainer.getVisibility() == View.VISIBLE;
	}

	/**
	 * Opens the drop-down when it is closed and closes it when it is open.
	 */
	public void toggleNotificationsView() {
		mContainer.setVisibility(isVisible() ? View.GONE : View.VISIBLE);
	}

	private void showThreads(ArrayList<IThreadSummary> threads) {
		int unread = 0;
		// Unread messages are counted only over the fetched page, so threads beyond BATCH_SIZE add
		// nothing. For example, threads with 2 and 3 unread show 5.
		for (IThreadSummary thread : threads) {
			unread += thread.getNumMsgsUnread();
		}
		mAdapter.setList(threads);

		// The indicator shows only while something is unread.
		mIndicator.setText(unread + "");
		// With nothing unread the indicator hides, though its text is still set to 0.
		mIndicator.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
	}
}
