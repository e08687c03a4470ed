/*
 * Binds events to rows showing the title, subtitle, time label, distance and an asynchronously
 * loaded image, with fonts applied once per inflated row. When a map of seen event ids has been
 * supplied, rows whose id is not a key in it get the unread background. Without the map, every row
 * uses the normal background. The section label is hidden on every bind. Helpers compare event end
 * dates with the current time to find where the current and past sections begin.
 */
package com.ixnovio.canwenetwork.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnovio.canwenetwork.R;
import com.ixnovio.canwenetwork.model.Event;
import com.ixnovio.canwenetwork.utils.DateUtil;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.canwenetwork.utils.RemoteImageLoader;
import com.ixnovio.canwenetwork.utils.UIUtil;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class EventsListAdapter extends AbstractListAdapter<Event> {
	private Context mContext;
	private Boolean mMyEvents = false;
	
	private String mCurrentEventsLabel;
	private String mPastEventsLabel;
    private JSONObject mEventsSeen;
	
	private Integer mPastLabelPosition;
	public EventsListAdapter(Context c, ArrayList<Event> list) {
		super(c,list);
		init(c);
	}
	
	/**
	 * init runs first and then mMyEvents is set; the two-argument constructor leaves it false.
	 */
	public EventsListAdapter(Context c, ArrayList<Event> list, boolean myEvents) {
		super(c,list);
		init(c);		
		mMyEvents = myEvents;
	}
	
	/**
	 * Both section label strings are read from resources once, at construction.
	 */
	private void init(Context c){
		mContext = c;
		Resources res = c.getResources();
		mCurrentEventsLabel = res.getString(R.string.current_events);
		mPastEventsLabel = res.getString(R.string.past_events);		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    try {
            ViewHolder holder = null;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.event_item, parent, false);
                holder = new ViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.event_label);
                holder.title = (TextView) convertView.findViewById(R.id.event_title);
                holder.subtitle = (TextView) convertView.findViewById(R.id.event_subtitle);
                holder.time = (TextView) convertView.findViewById(R.id.event_time);
                holder.distance = (TextView) convertView.findViewById(R.id.event_distance);
                holder.image = (ImageView) convertView.findViewById(R.id.event_image);

                UIUtil.setFont(holder.label, UIUtil.CWNFont.MUSEO_500_SANS, mContext);
                UIUtil.setFont(holder.title, UIUtil.CWNFont.MUSEO_700_SANS, mContext);
                UIUtil.setFont(holder.subtitle, UIUtil.CWNFont.MUSEO_500_SANS_IT, mContext);
                UIUtil.setFont(holder.time, UIUtil.CWNFont.MUSEO_500_SANS, mContext);
                UIUtil.setFont(holder.distance, UIUtil.CWNFont.FUTURA, mContext);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Ids are looked up as string keys, so event 42 is checked as "42". A missing key
            // marks the row unread.
            if (mEventsSeen != null
                    && !mEventsSeen.has("" + getItem(position).getId())) {
                convertView.setBackgroundResource(R.drawable.unread_row_selected_states);
            } else {
                convertView.setBackgroundResource(R.drawable.row_selected_states);
            }

            // Hidden on every bind, so a recycled row never keeps a label from an earlier
            // position.
            holder.label.setVisibility(View.GONE);

	    	holder.title.setText(getItem(position).getTitle());
	    	holder.subtitle.setText(getItem(position).getSubTitle());
	    	
	    	holder.time.setText(getItem(position).getTimeLabel());
	    	holder.distance.setText(getItem(position).getDistanceInLocalUnits());
	    	// The default picture is set before the load, so a recycled row doesn't show the
	    	// previous event's image meanwhile.
	    	holder.image.setImageResource(R.drawable.profile_pic_event_default);
	    	RemoteImageLoader.loadImage(getItem(position).getImage(), holder.image, mContext);
	    } catch(Exception error) {
            Logger.error("", error);
        }
        return convertView;
	}
	
	/**
	 * True when this event ends now or later and either it is the first row or the previous row's
	 * event has already ended. For example, with ends [yesterday, tomorrow], position 1 is true
	 * and position 0 false. A parse failure is logged and gives false.
	 */
	private boolean shouldShowCurrentLabel(int position){
        boolean result = false;
        try {
            if(position == 0) {
                result = DateUtil.parseServerDate((mList.get(position)).getEndDate()).getTime() >= (new Date()).getTime();
            } else {
                result = DateUtil.parseServerDate(mList.get(position).getEndDate()).getTime() >= (new Date()).getTime()
                        && DateUtil.parseServerDate(mList.get(position - 1).getEndDate()).getTime() < (new Date()).getTime();
            }
        } catch(Exception error) {
            Logger.error("", error);
        }
        return result;
    }

    /**
     * The mirror test: true when this event has ended and either it is the first row or the
     * previous event has not ended. For example, with ends [tomorrow, yesterday], position 1 is
     * true.
     */
    private boolean shouldShowPastLabel(int position){
        boolean result = false;
        try {
            if(position == 0) {
                result = DateUtil.parseServerDate((mList.get(position)).getEndDate()).getTime() < (new Date()).getTime();
            } else {
                result = DateUtil.parseServerDate(mList.get(position).getEndDate()).getTime() < (new Date()).getTime()
                        && DateUtil.parseServerDate(mList.get(position - 1).getEndDate()).getTime() >= (new Date()).getTime();
            }
        } catch(Exception e) {
            Logger.error("", e);
        }
        return result;
    }
	
	private void setLabel(ViewHolder holder, String label){
		holder.label.setVisibility(View.VISIBLE);
    	holder.label.setText(label);
	}

    /**
     * Keys are event ids as strings; passing null turns the unread highlighting off.
     */
    public void setEventsSeen(JSONObject events) {
        mEventsSeen = events;
    }

	
	/**
	 * Replaces the whole list and redraws, logging any failure instead of throwing it.
	 */
	public void setList(ArrayList<Event> list){
        try {
            mList = list;
            notifyDataSetChanged();
        }catch(Exception e){
            Logger.error("", e);
        }
	}
	
	private static class ViewHolder {
		TextView label;
		TextView title;
		TextView subtitle;
		TextView time;
        TextView distance;
		ImageView image;
	}
}
