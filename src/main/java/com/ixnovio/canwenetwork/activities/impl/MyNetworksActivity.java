/*
 * Fetches the user's network groups with a single request and shows them in a list. Each result's
 * values are turned into NetworkGroupItem objects that carry that result's headline. The request
 * handler parses in consumeData and binds in onComplete. Tapping a group opens
 * MyNetworkDetailsActivity with the group's URL and label.
 */
package com.ixnovio.canwenetwork.activities.impl;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixnovio.canwenetwork.AbstractSlidingMenuActivity;
import com.ixnovio.canwenetwork.R;
import com.ixnovio.canwenetwork.activities.IMyNetworksActivity;
import com.ixnovio.canwenetwork.adapters.MyNetworksAdapter;
import com.ixnovio.canwenetwork.banners.IBannerAnimationManager;
import com.ixnovio.canwenetwork.groups.INetworkGroupItem;
import com.ixnovio.canwenetwork.groups.impl.NetworkGroupItem;
import com.ixnovio.canwenetwork.network.IRequestSender;
import com.ixnovio.canwenetwork.network.impl.AbstractRequestHandler;
import com.ixnovio.canwenetwork.network.impl.GetNetworksRequest;
import com.ixnovio.canwenetwork.network.impl.RequestSender;
import com.ixnovio.canwenetwork.utils.Logger;

import flexjson.JSONDeserializer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyNetworksActivity extends AbstractSlidingMenuActivity implements
		IMyNetworksActivity {

	private final String KEY_VALUES = "values";
	private final String KEY_HEADLINE = "headline";

	/**
	 * Filled by parseGroupItems and read by tap position.
	 */
	private ArrayList<INetworkGroupItem> mItems = new ArrayList<INetworkGroupItem>();
	private ListView mList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setMainContent(R.layout.activity_my_networks);
			setHeader(getResources().getString(R.string.my_networks));
			mList = (ListView) findViewById(R.id.my_networks_list);
			mList.setOnItemClickListener(mOnGroupItemClick);
			getNetworkGroups();
		} catch (Exception error) {
			Logger.error("", error);
		}
	}

	private AdapterView.OnItemClickListener mOnGroupItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
				long arg3) {
			try {
				Intent i = new Intent(MyNetworksActivity.this,
						MyNetworkDetailsActivity.class);
				i.putExtra(MyNetworkDetailsActivity.KEY_URL,
						mItems.get(pos).getUrl());
				// The group's label, not its headline, becomes the details screen's headline
				// extra.
				i.putExtra(MyNetworkDetailsActivity.KEY_HEADLINE,
						mItems.get(pos).getLabel());
				startActivity(i);
			} catch (Exception e) {
				Logger.error("", e);
			}

		}
	};

	@Override
	public void getNetworkGroups() {
		IRequestSender sender = new RequestSender();
		// Responses come back through mGetNetworksHandler.
		sender.send(new GetNetworksRequest(), mGetNetworksHandler, this);
	}

	@Override
	public void bindGroupsToList() {
		try {
			MyNetworksAdapter adapter = new MyNetworksAdapter(this, mItems);
			mList.setAdapter(adapter);
		} catch (Exception error) {
			Logger.error("", error);
		}

	}

	@Override
	public void parseGroupItems(JSONObject result) {
		try {
			// Expects a result of the form {headline, values:[...]}; for example, {headline:H,
			// values:[a,b]} adds a and b, each with headline H.
			JSONArray groupItems = result.getJSONArray(KEY_VALUES);
			for (int i = 0; i < groupItems.length(); i++) {
				JSONObject item = groupItems.getJSONObject(i);
				JSONDeserializer<INetworkGroupItem> deserializer = new JSONDeserializer<INetworkGroupItem>();
				// use(null, NetworkGroupItem.class) sets the root type, so each value deserializes
				// into a NetworkGroupItem.
				INetworkGroupItem groupItem = deserializer.use(null,
						NetworkGroupItem.class).deserialize(item.toString());
				groupItem.setHeadline(result.getString(KEY_HEADLINE));
				mItems.add(groupItem);
			}
		} catch (Exception e) {
			// A failure stops this result's loop but keeps the items already added, and because it
			// is caught here the caller continues with the next result.
			Logger.error("", e);
		}
	}

	private AbstractRequestHandler mGetNetworksHandler = new AbstractRequestHandler() {

		@Override
		public void consumeData(JSONObject response) {
			try {
				// Each element of results is one group result; for example, two results with 2 and
				// 1 values give three items in order.
				JSONArray groupItems = response.getJSONArray("results");
				for (int i = 0; i < groupItems.length(); i++) {
					JSONObject item = groupItems.getJSONObject(i);
					parseGroupItems(item);
				}
			} catch (Exception error) {
				Logger.error("", error);
			}
		}

		@Override
		public void onComplete() {
			try {
				// Runs after consumeData has filled mItems, and each call creates a new adapter
				// over the whole list.
				bindGroupsToList();
				mBannerManager.toggleView(IBannerAnimationManager.eType.ANY, false);
			} catch (Exception e) {
				Logger.error("", e);
			}
		}
	};
}
