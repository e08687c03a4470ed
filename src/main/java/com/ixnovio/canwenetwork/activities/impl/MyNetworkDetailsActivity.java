/*
 * Lists the members of one network group, whose URL and headline arrive as intent extras, paging
 * them in through a details queue whose receiver appends each batch. A search points the adapter
 * at a filtered list fed by the same queue, and clearing it points the adapter back; mSearchMode
 * decides which list a batch joins and which list a tap reads. Tapping a member opens their
 * profile. An invite goes through InviteMessageActivity and marks the item as invited when it
 * succeeds. A blocked-user broadcast removes that user from both lists, and the receiver
 * registered in onCreate is unregistered in onDestroy.
 */
package com.ixnovio.canwenetwork.activities.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import com.ixnovio.canwenetwork.AbstractHeadingActivity;
import com.ixnovio.canwenetwork.InviteMessageActivity;
import com.ixnovio.canwenetwork.ProfileActivity;
import com.ixnovio.canwenetwork.R;
import com.ixnovio.canwenetwork.activities.IMyNetworkDetailsActivity;
import com.ixnovio.canwenetwork.adapters.NetworkDetailsAdapter;
import com.ixnovio.canwenetwork.banners.IBannerAnimationManager;
import com.ixnovio.canwenetwork.groups.INetworkGroupDetailsItem;
import com.ixnovio.canwenetwork.groups.INetworkGroupDetailsQueue;
import com.ixnovio.canwenetwork.groups.impl.NetworkGroupDetailsItem;
import com.ixnovio.canwenetwork.groups.impl.NetworkGroupDetailsQueue;
import com.ixnovio.canwenetwork.network.impl.RequestSender;
import com.ixnovio.canwenetwork.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MyNetworkDetailsActivity extends AbstractHeadingActivity
		implements IMyNetworkDetailsActivity {

	public static final String KEY_URL = "url";
	public static final String KEY_HEADLINE = "headline";
	/**
	 * Request code that links onActivityResult to an invite started by inviteClick.
	 */
	private final int INVITE_SINGLE = 1001;

	private NetworkDetailsAdapter mAdapter;
	private ArrayList<INetworkGroupDetailsItem> mItems = new ArrayList<INetworkGroupDetailsItem>();
	/**
	 * Holds the search results; it is cleared on each new search and on clearSearch, and the
	 * adapter shows it only after a search's first batch arrives.
	 */
	private ArrayList<INetworkGroupDetailsItem> mFilteredItems = new ArrayList<INetworkGroupDetailsItem>();

	private String mUrl;
	private INetworkGroupDetailsQueue mQueue;
	private EditText mSearchField;
	private View mCancelButton;

	private boolean mSearchMode = false;

	/**
	 * The item last passed to inviteClick, kept so a successful result knows which member to mark.
	 */
	private INetworkGroupDetailsItem mInvitee;

	private ListView mList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setMainContent(R.layout.activity_network_details);
			mUrl = getIntent().getStringExtra(KEY_URL);
			mList = (ListView) findViewById(R.id.network_details_list);
			mList.setOnItemClickListener(mListItemClick);
			mList.setEmptyView(findViewById(R.id.empty));

			mSearchField = (EditText) findViewById(R.id.search);
			mSearchField.setOnEditorActionListener(mEditorActionListener);
			mSearchField.addTextChangedListener(mSearchWatcher);
			// The hint is the find_in resource formatted with the headline, and the header is that
			// headline upper-cased in the default locale.
			mSearchField.setHint(String.format(getResources().getString(R.string.find_in), getIntent().getStringExtra(KEY_HEADLINE)));
			setHeader(getIntent().getStringExtra(KEY_HEADLINE).toUpperCase(Locale.getDefault()));

			mCancelButton = findViewById(R.id.cancel);
			mQueue = new NetworkGroupDetailsQueue(this, new RequestSender(),
					mUrl);

			// Blocked-user broadcasts reach this activity only between this call and the
			// unregister in onDestroy.
			registerReceiver(mBlockUserReceiver, new IntentFilter("com.ixnovio.canwenetwork.blockeduser"));

			getNetworkDetails();
		} catch (Exception e) {
			Logger.error("", e);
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
			// As in the messages screen, once a search has been submitted, emptying the field does
			// not hide the cancel button.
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
			}

			// Returning false leaves the action unconsumed, so the editor's default handling still
			// runs.
			return false;
		}
	};

	private AdapterView.OnItemClickListener mListItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> l, View v, int position,
				long id) {
			try {
				// The position is read from mFilteredItems in search mode and from mItems
				// otherwise.
				detailsItemClick(mSearchMode ? mFilteredItems.get(position) : mItems.get(position));
			} catch (Exception e) {
				Logger.error("", e);
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result for INVITE_SINGLE changes anything; a cancelled invite leaves
		// the item as it was.
		if (resultCode == RESULT_OK) {
			if (requestCode == INVITE_SINGLE) {
				try {
					mInvitee.setInvited(true);
					bindItemsToList();
				} catch (Exception e) {
					Logger.error("", e);
				}
			}
		}
	}

	@Override
	public void getNetworkDetails() {
		try {
			// The adapter is attached before the first request, so each batch needs only a notify;
			// the adapter also gets the queue and the receiver.
			mAdapter = new NetworkDetailsAdapter(this, mItems, mQueue,
					mGetItemsReceiver);
			mList.setAdapter(mAdapter);
			mQueue.init();
			mQueue.getNextSet(mGetItemsReceiver);
		} catch (Exception e) {
			Logger.error("", e);
		}
	}

	private INetworkGroupDetailsQueue.ISetReceiver mGetItemsReceiver = new INetworkGroupDetailsQueue.ISetReceiver() {
		@Override
		public void onReceive(List<INetworkGroupDetailsItem> newItems) {
			try {
				System.out.println("onReceive");
				mBannerManager.toggleView(IBannerAnimationManager.eType.ANY, false);

				if(mSearchMode){
					// On the first batch after search() emptied the filtered list, the adapter is
					// switched to it; later batches only append.
					if (mFilteredItems.size() == 0) {
						mAdapter.setList(mFilteredItems);
					}
					mFilteredItems.addAll(newItems);
				}else{
					mItems.addAll(newItems);
				}
				// The adapter is notified 500 ms later, although the new items are already in the
				// list by then.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						bindItemsToList();
					}
				}, 500);

			} catch (Exception e) {
				Logger.error("", e);
			}

		}
	};

	@Override
	public void detailsItemClick(INetworkGroupDetailsItem item) {
		try {
			// Only items with a non-null getCwnUserId() open a profile; a tap on any other item
			// does nothing here.
			if (item.getCwnUserId() != null) {
				Intent intent = new Intent(this, ProfileActivity.class);
				intent.putExtra("user_id",
						item.getCwnUserId());
				startActivity(intent);

			}
		} catch (Exception e) {
			Logger.error("", e);
		}
	}

	@Override
	public void inviteClick(INetworkGroupDetailsItem invitee) {

		try {
			mInvitee = invitee;
			Intent intent = new Intent(this, InviteMessageActivity.class);
			intent.putExtra("linkedin_id",
					invitee.getLinkedInId());
			intent.putExtra("name",
					invitee.getFirstName());
			startActivityForResult(intent, INVITE_SINGLE);
		} catch (Exception e) {
			Logger.error("", e);
		}
	}

	@Override
	public void search() {
		try {
			mSearchMode = true;
			String searchText = mSearchField.getText().toString();
			if(searchText.length() > 0){
				mBannerManager.toggleView(IBannerAnimationManager.eType.INFO, true);
				// Emptied before the request so the receiver sees an empty list on the first batch
				// and switches the adapter to it.
				mFilteredItems.clear();
				mQueue.setQuery(mSearchField.getText().toString());
				mQueue.getNextSet(mGetItemsReceiver);
			}else {
				clearSearch(null);
			}
		} catch (Exception e) {
			Logger.error("", e);
		}
	}

	@Override
	public void clearSearch(View view) {
		try {
			// The flag is cleared before setText, which fires the watcher, so the cancel button is
			// hidden.
			mSearchMode = false;
			mSearchField.setText("");
			mAdapter.setList(mItems);
			mFilteredItems.clear();
			mQueue.clearQuery();
			hideKeyboard();
		} catch (Exception e) {
			Logger.error("", e);
		}
	}

	@Override
	public void hideKeyboard(){
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchField.getWindowToken(), 0);
		} catch (Exception e) {
			Logger.error("", e);
		}
	}

	private BroadcastReceiver mBlockUserReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// If the extra is missing, -1 is passed on as the id.
			long blockedUserId = intent.getLongExtra("user_id", -1);
			removeUserFromItems(blockedUserId);
		}
	};

	@Override
	public void onDestroy() {
		try {
			unregisterReceiver(mBlockUserReceiver);
			super.onDestroy();
		} catch (Exception error) {
			Logger.error("", error);
		}
	}

	@Override
	public void removeUserFromItems(long userId) {
		try {
			// a placeholder item matched by user id, relying on the item's equals
			INetworkGroupDetailsItem fakeItem = new NetworkGroupDetailsItem();
			fakeItem.setCwn_user_id(userId);
			// List.remove drops at most one equal element from each list; both lists are checked
			// so the user disappears whether or not a search is on screen.
			mItems.remove(fakeItem);
			mFilteredItems.remove(fakeItem);
			bindItemsToList();
		} catch (Exception e) {
			Logger.error("", e);
		}
	}

	/**
	 * Redraws rows from whichever list the adapter currently holds, after invites, removals and
	 * the delayed batch binds.
	 */
	public void bindItemsToList(){
		mAdapter.notifyDataSetChanged();
	}
}
