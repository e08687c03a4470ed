/*
 * Binds the members of network groups to list rows, for a list that pages in more members from a
 * queue. Each row shows a group headline label when its headline differs from the row above. It
 * also shows a remote profile image, the name and headline in upper case, and either an invite
 * button or a check mark. When the last row is bound and the queue reports more items, a delayed
 * request for the next set is posted to the stored receiver. A tap on the invite button hands the
 * row's item to the context, which is cast to IMyNetworkDetailsActivity.
 */
package com.ixnovio.canwenetwork.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnovio.canwenetwork.R;
import com.ixnovio.canwenetwork.activities.IMyNetworkDetailsActivity;
import com.ixnovio.canwenetwork.groups.INetworkGroupDetailsItem;
import com.ixnovio.canwenetwork.groups.INetworkGroupDetailsQueue;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.canwenetwork.utils.RemoteImageLoader;

import java.util.ArrayList;
import java.util.Locale;

public class NetworkDetailsAdapter extends AbstractListAdapter<INetworkGroupDetailsItem>
		{
	private Context mContext;
	private INetworkGroupDetailsQueue mQueue;
	private INetworkGroupDetailsQueue.ISetReceiver mReceiver;
	
	public NetworkDetailsAdapter(Context c, ArrayList<INetworkGroupDetailsItem> list, INetworkGroupDetailsQueue queue, INetworkGroupDetailsQueue.ISetReceiver receiver )
			{
			super(c, list);
			this.mList = list;
			this.mContext = c;
			this.mQueue = queue;
			this.mReceiver = receiver;
			}

	/**
	 * Caches a row's child views in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	private class ViewHolder
		{
		View labelContainer;
		TextView label;
		ImageView icon;
		TextView name;
		TextView title;
		View check;
		View inviteButton;
		
		View loadingView;
		}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
			{
			try
				{
				ViewHolder holder;
				if (convertView == null)
					{
					convertView = mInflater.inflate(
							R.layout.network_details_item, null);
					holder = new ViewHolder();
					holder.labelContainer = convertView.findViewById(R.id.label_container);
					holder.label = (TextView) convertView.findViewById(R.id.label);
					holder.icon = (ImageView) convertView
							.findViewById(R.id.icon);
					holder.name = (TextView) convertView
							.findViewById(R.id.name);
					holder.title = (TextView) convertView
							.findViewById(R.id.title);
					holder.check = convertView.findViewById(R.id.check_mark);
					
					holder.inviteButton = convertView.findViewById(R.id.invite);

					holder.loadingView = convertView.findViewById(R.id.loading_view);
					
					convertView.setTag(holder);
					} else
					{
					holder = (ViewHolder) convertView.getTag();
					// A recycled row hides its label first, so a label shown for an earlier
					// position does not carry over; the check below shows it again only where
					// needed.
					holder.labelContainer.setVisibility(View.GONE);
					}	
				
				final INetworkGroupDetailsItem item = mList.get(position);
				
				// Label, shown when the group headline differs from the previous row's
				
				final String prevHeadline = position == 0 ? "" : getItem(position - 1).getGroupHeadline();
				// For example, headlines A, A, B at rows 0, 1 and 2 show labels on rows 0 and 2
				// only.
				if( !item.getGroupHeadline().equals(prevHeadline) ) {
					System.out.println("showing label for " + position);
					holder.labelContainer.setVisibility(View.VISIBLE);
					holder.label.setText(item.getGroupHeadline());
				}
				
				// Last row: request the next set of items after a short delay
				if( position == mList.size() - 1 && mQueue.hasMoreItems() ) {
					holder.loadingView.setVisibility(View.VISIBLE);
					
				// The Handler is bound to the thread calling getView, so the request runs there
				// 500 ms later; each bind of the last row posts its own request.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mQueue.getNextSet(mReceiver);

					}
				}, 500L);	
				} else {
					holder.loadingView.setVisibility(View.GONE);
				}
				
				// Icon
				holder.icon.setImageResource(R.drawable.profile_pic_default);
				// Until the load replaces it, the default picture set just above is shown in place
				// of whatever a recycled row held.
				RemoteImageLoader.loadImage(item.getImage(), holder.icon, mContext);
				
				// Name
				holder.name.setText(item.getFullName().toUpperCase(Locale.getDefault()));
				
				// Description
				holder.title.setText(item.getHeadline().toUpperCase(Locale.getDefault()));
				
				// Invite button
				holder.inviteButton.setVisibility(item.getCanInvite()&&!item.getInvited()?View.VISIBLE:View.GONE);
				// Invited items show the check, items that can be invited show the button, and
				// items that are neither show neither.
				holder.check.setVisibility(item.getInvited()?View.VISIBLE:View.GONE);
				
				// The listener reads the item from the tag when the tap happens, so a recycled
				// button always acts on the item it currently shows.
				holder.inviteButton.setTag(item);
				holder.inviteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((IMyNetworkDetailsActivity)mContext).inviteClick((INetworkGroupDetailsItem)v.getTag());
					}
				});
				} catch (Exception e)
				{
				// Any failure during binding is logged and swallowed, and the view is returned as
				// far as it got.
				Logger.error("", e);
				}

			return convertView;
					
			}
	
	public void setList(ArrayList<INetworkGroupDetailsItem> list) {
		this.mList = list;
		notifyDataSetChanged();
	}
}
