/*
 * Feeds the sliding menu: a fixed set of entries, each opening an activity, followed by
 * special-event entries fetched asynchronously. initMenu builds a fresh list from the cached
 * static items and asks SpecialEventManager for events; the callback appends the events and
 * redraws. getView shows local icons for static entries. Event entries get remote icons, plus a
 * glow animation when the event is new. Each MenuItem builds the Intent that opens its activity
 * and adds the event id for special events.
 */
package com.ixnovio.canwenetwork.adapters.impl;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnovio.canwenetwork.AbstractSlidingMenuActivity;
import com.ixnovio.canwenetwork.EventsActivity;
import com.ixnovio.canwenetwork.EveryoneActivity;
import com.ixnovio.canwenetwork.InviteActivity;
import com.ixnovio.canwenetwork.MatchesActivity;
import com.ixnovio.canwenetwork.MyProfileActivity;
import com.ixnovio.canwenetwork.R;
import com.ixnovio.canwenetwork.SettingsActivity;
import com.ixnovio.canwenetwork.activities.impl.MessagesActivity;
import com.ixnovio.canwenetwork.activities.impl.MyNetworksActivity;
import com.ixnovio.canwenetwork.activities.impl.SpecialEventActivity;
import com.ixnovio.canwenetwork.adapters.AbstractListAdapter;
import com.ixnovio.canwenetwork.adapters.IMenuAdapter;
import com.ixnovio.canwenetwork.model.ISpecialEvent;
import com.ixnovio.canwenetwork.specialevents.ISpecialEventManager;
import com.ixnovio.canwenetwork.specialevents.impl.SpecialEventManager;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.canwenetwork.utils.RemoteImageLoader;
import com.ixnovio.canwenetwork.utils.UIUtil;

import java.util.ArrayList;

public class MenuAdapter extends AbstractListAdapter<MenuAdapter.MenuItem> implements
		IMenuAdapter {
	/**
	 * The context that built this adapter; each adapter keeps its own, and its own items.
	 */
	private Context mContext;

	// Static items are those that do not have event type
	private ArrayList<MenuItem> mStaticMenuItems;

	/**
	 * Holds a row's views in its tag, so a recycled row skips the lookups.
	 */
	private static class ViewHolder {
		TextView label;
		ImageView icon;
		View animation;
	}

	/**
	 * The list passed up is null; initMenu supplies mList. mContext must be set first, because
	 * creating a static item reads resources through it.
	 */
	public MenuAdapter(Context c) {
		super(c, null);
		mContext = c;
		initMenu();
	}

	@Override
	public void initMenu() {
        // Kept as a final local so that the events callback appends to this exact list.
        final ArrayList<MenuItem> list = new ArrayList<MenuItem>();
        mList = list;

        // Copies the cached static items into the new list; appending events changes only the new
        // list, never the cache.
        mList.addAll(getStaticMenuItems());       
        
        // Special events are fetched asynchronously and appended after the static items
        SpecialEventManager manager = new SpecialEventManager(mContext);
		// Events are added in the callback to the list made by this call, after the static items;
		// if initMenu runs again before it fires, they go into that list, no longer shown.
		manager.getEvents(new ISpecialEventManager.IGetEventsCallback() {
			@Override
			public void callback(ArrayList<ISpecialEvent> events) {
				Logger.debug("events.size: "+events.size());
				for( ISpecialEvent e : events) {
					Logger.debug("We have a special event to show");
					list.add(new MenuItem(e));
				}
				// Redraws again once the events have been appended.
				notifyDataSetChanged();
			}
		});
		
		// Redraws at once so the static items show before any events arrive.
		notifyDataSetChanged();
	}
	

	@Override
	public ArrayList<MenuItem> getStaticMenuItems() {
		// The static items are built once per adapter, with labels resolved from its context.
		if (mStaticMenuItems == null) {
			// The order of these adds is the menu's order from top to bottom.
			mStaticMenuItems = new ArrayList<MenuItem>();
			mStaticMenuItems.add(new MenuItem(R.string.menu_matches,
					R.drawable.ic_matches, MatchesActivity.class));
			mStaticMenuItems.add(new MenuItem(R.string.menu_everyone,
					R.drawable.ic_everyone, EveryoneActivity.class));
			mStaticMenuItems.add(new MenuItem(R.string.menu_events,
					R.drawable.ic_events, EventsActivity.class));
			mStaticMenuItems.add(new MenuItem(R.string.menu_msgs,
					R.drawable.ic_messages, MessagesActivity.class));
			mStaticMenuItems.add(new MenuItem(R.string.menu_profile,
					R.drawable.ic_myprofile, MyProfileActivity.class));
			mStaticMenuItems.add(new MenuItem(R.string.menu_my_network,
					R.drawable.my_network_icon, MyNetworksActivity.class));
			mStaticMenuItems.add(new MenuItem(R.string.menu_invite,
					R.drawable.ic_connections, InviteActivity.class));
			mStaticMenuItems.add(new MenuItem(R.string.menu_settings,
					R.drawable.ic_settings, SettingsActivity.class));

		}

		return mStaticMenuItems;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.menu_item, parent, false);
			holder = new ViewHolder();
			holder.label = (TextView) convertView
					.findViewById(R.id.menu_label);
			holder.icon = (ImageView) convertView.findViewById(R.id.menu_icon);
			
			holder.animation = convertView.findViewById(R.id.menu_glow);
			
			convertView.setTag(holder);

			// The font is applied once per inflated row, since a recycled row keeps it.
			UIUtil.setFont(holder.label, UIUtil.CWNFont.MUSEO_500_SANS, mContext);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final MenuItem item = mList.get(position);

		holder.label.setText(item.getLabel());
		if( item.getEvent()!=null ) {
			// The URL also goes in the icon's plain tag before the remote load.
			holder.icon.setTag(item.getIconUrl());
			RemoteImageLoader.loadImage(item.getIconUrl(), holder.icon, mContext);
			// A row that is not new drops any glow a recycled view had.
			if( item.getEvent().getIsNew() ) {
				holder.animation.setBackgroundResource(R.drawable.menu_item_glow);				
				// New events get the glow background and a looping glow animation from UIUtil.
				holder.animation.startAnimation(UIUtil.getGlowAnimation(mContext));
			} else {
				holder.animation.clearAnimation();
				holder.animation.setBackgroundResource(R.drawable.menu_item);
			}
		} else {
			// Static rows set the loader's keyed tag, show their local drawable and drop any glow
			// left by a recycled event row.
			holder.icon.setTag(RemoteImageLoader.URL_KEY, "");
			holder.icon.setImageResource(item.getIcon());
			holder.animation.clearAnimation();
			holder.animation.setBackgroundResource(R.drawable.menu_item);
		}

		return convertView;
	}

	/**
	 * An inner class rather than a static one, so the resource constructor can reach the outer
	 * adapter's mContext.
	 */
	public class MenuItem {
		private String label;
		private int iconDrawable;
		private Class<? extends AbstractSlidingMenuActivity> activityClass;
		private String iconUrl;
		private ISpecialEvent event;

		public MenuItem(int labelRes, int icon,
				Class<? extends AbstractSlidingMenuActivity> activityClass) {
			// Uses the adapter's context for the label.
			Resources res = mContext.getResources();
			this.label = res.getString(labelRes);
			this.iconDrawable = icon;
			this.activityClass = activityClass;
		}
		
		/**
		 * Event entries take their label and icon URL from the event and leave the drawable id
		 * unset; they always open SpecialEventActivity.
		 */
		public MenuItem(ISpecialEvent event) {
			this.label = event.getLabel();
			this.iconUrl = event.getIcon_url();
			this.activityClass = SpecialEventActivity.class;
			
			this.event = event;
		}

		public String getLabel() {
			return label;
		}

		public int getIcon() {
			return iconDrawable;
		}
		public String getIconUrl() {
			return iconUrl;
		}

		public ISpecialEvent getEvent() {
			return event;
		}
		
		/**
		 * For example, an event entry yields an Intent for SpecialEventActivity that carries the
		 * event's id under KEY_SPECIAL_EVENT_ID, while a static entry yields a plain Intent for
		 * its activity.
		 */
		public Intent getIntent(Context context) {
			Intent intent = new Intent(context, activityClass);
			// Comparing Class objects by reference works because a class loaded once has a single
			// Class instance.
			if( activityClass==SpecialEventActivity.class ) {
				intent.putExtra(SpecialEventActivity.KEY_SPECIAL_EVENT_ID, event.getId());
			}
			return intent;
		}		
	}
}
