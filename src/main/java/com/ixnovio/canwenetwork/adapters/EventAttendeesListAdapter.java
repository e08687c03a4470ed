/*
 * Binds attendee users to match-card rows and drives paging. When the last loaded row is drawn and
 * more attendees are expected, a loading indicator shows and the activity's getNextUserSet is
 * called after 500 ms. Rows reuse their child views through a holder stored as the row's tag, with
 * fonts applied once at inflation. Each row shows the name and headline in capitals, the overall
 * rating as a percentage, the blurb and an asynchronously loaded picture.
 */
package com.ixnovio.canwenetwork.adapters;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnovio.canwenetwork.EventAttendeesActivity;
import com.ixnovio.canwenetwork.R;
import com.ixnovio.canwenetwork.model.Event;
import com.ixnovio.canwenetwork.model.User;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.canwenetwork.utils.RemoteImageLoader;
import com.ixnovio.canwenetwork.utils.UIUtil;

import java.util.ArrayList;

public class EventAttendeesListAdapter extends AbstractListAdapter<User>{

	private EventAttendeesActivity mContext;
	private Event mEvent;
	
	public EventAttendeesListAdapter(EventAttendeesActivity c, ArrayList<User> arrayList, Event event) {
		super(c, arrayList);
		mEvent = event;
		mContext = c;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try{
			MatchViewHolder holder = null;

			User u = getItem(position);
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.map_list_item, parent, false);
				holder = new MatchViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.blurb = (TextView) convertView.findViewById(R.id.blurb);
				holder.industry = (TextView) convertView.findViewById(R.id.industry);
				holder.percent = (TextView) convertView.findViewById(R.id.percentage);
				holder.image = (ImageView) convertView.findViewById(R.id.match_img);
				holder.label = (TextView) convertView.findViewById(R.id.label);
				holder.labelRight = (TextView) convertView.findViewById(R.id.label_right);
				holder.loading = convertView.findViewById(R.id.loading_view);
				
				UIUtil.setFont(holder.name, UIUtil.CWNFont.MUSEO_700_SANS, mContext);
				UIUtil.setFont(holder.industry, UIUtil.CWNFont.MUSEO_500_SANS, mContext);
				UIUtil.setFont(holder.percent, UIUtil.CWNFont.FUTURA, mContext);
				UIUtil.setFont((TextView)convertView.findViewById(R.id.match), UIUtil.CWNFont.FUTURA, mContext);
				UIUtil.setFont(holder.label, UIUtil.CWNFont.MUSEO_500_SANS, mContext);
				UIUtil.setFont(holder.labelRight, UIUtil.CWNFont.MUSEO_500_SANS, mContext);
				
				convertView.setTag(holder);
			} else {
				holder = (MatchViewHolder) convertView.getTag();
			}
			
			// More attendees are expected while the last row's position is below the attendee
			// count minus 1, or minus 2 when getGoing() is true. For example, with 10 attendees
			// and going true: position 7 (8 users loaded) triggers a fetch, but position 8 does
			// not, since 8 < 8 fails.
			if (position == mList.size() -1 && position < mEvent.getNumAttendees() - (mEvent.getGoing() ? 2 : 1)){
				holder.loading.setVisibility(View.VISIBLE);
				//add small time delay before making next call
		    	// getView can run again for the same last row, so several fetch requests may be
		    	// posted.
		    	new Handler().postDelayed(new Runnable() {
		    	      public void run() {
		    	    	 mContext.getNextUserSet();
		    	      }
		    	}, 500);
			} else {
				holder.loading.setVisibility(View.GONE);
			}

			// The label container is hidden on every row of this list.
			convertView.findViewById(R.id.map_list_label_container).setVisibility(View.GONE);

			holder.name.setText((u.getFullName()).toUpperCase());
			holder.industry.setText(u.getHeadline().toUpperCase());

			Double matchAmt = u.getOverallRating();
			// The rating is multiplied by 100 and truncated. For example, 0.876 gives (int)87.6 =
			// 87, shown as "87%". A null rating throws on unboxing and is caught below.
			holder.percent.setText(String.format("%d%%", (int)(matchAmt * 100)));

			holder.blurb.setText(u.getBlurb());

			holder.image.setImageResource(R.drawable.profile_pic_default);
			RemoteImageLoader.loadImage(u.getImage(), holder.image, mContext);
		} catch(Exception e){
			Logger.error("EventAttendeesListAdapter_getView", e);
		}
		return convertView;
	}

	private static class MatchViewHolder {
		TextView name;
		TextView blurb;
		TextView industry;
		TextView percent;
		ImageView image;
		TextView label;
		TextView labelRight;
		View loading;
	}

	/**
	 * Replaces the whole list and redraws.
	 */
	public void setList(ArrayList<User> list){
		mList = list;
		notifyDataSetChanged();
	}
}
