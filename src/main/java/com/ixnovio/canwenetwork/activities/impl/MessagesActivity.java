/*
 * Shows the user's message threads: stored summaries are loaded in the background, and a queue
 * then pages in more threads and its callback merges each batch into the list. A search points the
 * adapter at a separate result list fed by the same queue and callback, and clearing it points the
 * adapter back and drops the query. The mSearchMode flag is shared by the watcher, the reload
 * paths and the callback; it decides which list a batch joins and whether a resume or new message
 * reloads threads. mQueue and mAdapter are first set by InflateThreadsTask, so search and the
 * callback rely on that task having finished.
 */
package com.ixnovio.canwenetwork.activities.impl;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnovio.canwenetwork.AbstractSlidingMenuActivity;
import com.ixnovio.canwenetwork.R;
import com.ixnovio.canwenetwork.adapters.ThreadSummariesListAdapter;
import com.ixnovio.canwenetwork.banners.IBannerAnimationManager;
import com.ixnovio.canwenetwork.messages.IMessageThreadQueue;
import com.ixnovio.canwenetwork.messages.impl.MessageThreadQueue;
import com.ixnovio.canwenetwork.model.IThreadSummary;
import com.ixnovio.canwenetwork.network.IRequestSender;
import com.ixnovio.canwenetwork.network.impl.RequestSender;
import com.ixnovio.canwenetwork.utils.AnalyticsUtil;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.canwenetwork.utils.SharedPrefsManager;
import com.ixnovio.insights.Insights;

import java.util.ArrayList;
import java.util.List;

public class MessagesActivity extends AbstractSlidingMenuActivity {

	private IRequestSender mSender;
	private ThreadSummariesListAdapter mAdapter;

	/**
	 * Replaced by the stored summaries on each InflateThreadsTask run, then extended by queue
	 * batches.
	 */
	private ArrayList<IThreadSummary> mItems = new ArrayList<IThreadSummary>();
	private ArrayList<IThreadSummary> mSearchItems = new ArrayList<IThreadSummary>();

	private SharedPrefsManager mPrefsManager;

	private IMessageThreadQueue mQueue;

	private EditText mSearchField;
	private ListView mListView;
	private View mCancelButton;

	/**
	 * True from a submitted search until clearSearch; it picks the target list in mCallback and
	 * stops the reloads in onResume and handleNewMessage.
	 */
	private boolean mSearchMode = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setMainContent(R.layout.messages);

			mSender = new RequestSender();

			mCancelButton = findViewById(R.id.cancel);

			mListView = (ListView) findViewById(R.id.list);
			mListView.setEmptyView(findViewById(R.id.empty));
			mListView.setOnItemClickListener(mListItemClick);

			mSearchField = (EditText) findViewById(R.id.search_input);
			mSearchField.setOnEditorActionListener(mEditorActionListener);
			mSearchField.addTextChangedListener(mSearchWatcher);

		} catch (Exception error) {
			Logger.error("MessagesActivity_onCreate", error);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// A reload builds a new adapter over mItems and would hide the search results on
			// screen, so it happens only outside a search.
			if(!mSearchMode){
				new InflateThreadsTask().execute();
			}
		} catch (Exception error) {
			Logger.error("MessagesActivity_onResume", error);
		}

	}

	private TextWatcher mSearchWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable arg0) {}
		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// When the field empties, the button hides only outside a search, so a submitted
			// search keeps its cancel button until it is cleared.
			if(s.length() > 0){
				mCancelButton.setVisibility(View.VISIBLE);
			}else if(!mSearchMode){
				mCancelButton.setVisibility(View.GONE);
			}
		}
	};

	private TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

			Logger.debug("onEditorAction");

			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				hideKeyboard();
				search();
			} else {
				Logger.debug("actionId: " + actionId);
			}

			// Returning false leaves the action unconsumed, so the editor's default handling still
			// runs.
			return false;
		}
	};

	public void hideKeyboard(){
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchField.getWindowToken(), 0);
		} catch (Exception e) {
			Logger.error("", e);
		}
	}

	public void search() {
		try {
			mSearchMode = true;
			String searchText = mSearchField.getText().toString();
			if(searchText.length() > 0){
				mBannerManager.toggleView(IBannerAnimationManager.eType.INFO, true);
				// Emptied before the request so the first batch finds it empty, which makes
				// mCallback switch the adapter to it.
				mSearchItems.clear();
				mQueue.setQuery(mSearchField.getText().toString());
				mQueue.getNextSet(mCallback);
			}else {
				clearSearch(null);
			}
		} catch (Exception e) {
			Logger.error("", e);
		}
	}

	public void clearSearch(View view) {
		try {
			// The flag is reset before the text is cleared because setText fires the watcher,
			// which then hides the cancel button.
			mSearchMode = false;
			mSearchField.setText("");
			// Restores the threads loaded before the search without a new request.
			mAdapter.setList(mItems);
			mSearchItems.clear();
			mQueue.clearQuery();
			hideKeyboard();
		} catch (Exception e) {
			Logger.error("", e);
		}
	}

	private class InflateThreadsTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Runs off the main thread; each run replaces mItems with the stored summaries and
				// discards the previous queue for a new one.
				mPrefsManager = new SharedPrefsManager(MessagesActivity.this);
				mItems = mPrefsManager.getThreadSummaries();
				mQueue = new MessageThreadQueue(MessagesActivity.this, mSender,
						mPrefsManager);
			} catch (Exception e) {
				Logger.error("", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				// Built before the first request so mCallback has an adapter to notify, even
				// though the list view receives it only after the delay.
				mAdapter = new ThreadSummariesListAdapter(MessagesActivity.this, mItems,
						mQueue, mCallback);

				mQueue.init();
				mQueue.getNextSet(mCallback);
				// Batches that arrive within the 500 ms are already in mItems and show up once the
				// adapter is attached.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mBannerManager.toggleView(IBannerAnimationManager.eType.ANY, false);
						mListView.setAdapter(mAdapter);

					}
				}, 500);

			} catch (Exception e) {
				Logger.error("", e);
			}
		}
	}

	public void showConversation(IThreadSummary thread) {
		try {
			Insights.addEvent("Conversation Pressed", new String[]{"user_id"}, new String[]{""+thread.getOtherUser().getId()});
			// The label is "Read" when getNumMsgsUnread() is 0 and "Unread" otherwise; for
			// example, 3 unread logs "Unread".
			AnalyticsUtil.logEvent("MessageSummary", "Message Row Pressed", thread.getNumMsgsUnread() == 0 ? "Read" : "Unread");
			Intent intent = new Intent(this, ConversationActivity.class);
			intent.putExtra(ConversationActivity.KEY_USER_ID, thread.getOtherUser()
					.getId());
			intent.putExtra(ConversationActivity.KEY_USER_NAME, thread.getOtherUser()
					.getFullName());
			startActivityForResult(intent, 0);
		} catch (Exception e) {
			Logger.error("", e);
		}
	}

	private AdapterView.OnItemClickListener mListItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(final AdapterView<?> l, final View v, final int position,
				final long id) {
			showConversation(mAdapter.getItem(position));

		}
	};

	@Override
	protected void handleNewMessage() {
		super.handleNewMessage();
		try {
			// As in onResume, a search keeps its results; the list is reloaded when it is not on.
			if(!mSearchMode){
				new InflateThreadsTask().execute();
			}
		} catch (Exception error) {
			Logger.error("handleNewMessage", error);
		}

	}

	private IMessageThreadQueue.IThreadsCallback mCallback = new IMessageThreadQueue.IThreadsCallback() {
		@Override
		public void callback(List<IThreadSummary> newItems) {
			try {
				if(mSearchMode){
					// The adapter switches to the search list only while that list is still empty,
					// that is, on the first batch after search() cleared it; later pages just
					// append.
					if (mSearchItems.size() == 0) {
						mAdapter.setList(mSearchItems);
					}
					mSearchItems.addAll(newItems);
				}else{
					Logger.debug("adding all in callback: " + newItems.size());
					// removeAll drops entries equal to incoming ones before addAll, so a thread
					// that is already listed moves to the end instead of appearing twice; for
					// example, [A,B,C] plus [B,D] gives [A,C,B,D].
					mItems.removeAll(newItems);
					mItems.addAll(newItems);
				}
				mAdapter.notifyDataSetChanged();
				mBannerManager.toggleView(IBannerAnimationManager.eType.ANY, false);
			} catch (Exception e) {
				Logger.error("IThredsCallback_callback", e);
			}
		}
	};
}
