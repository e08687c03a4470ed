/*
 * Binds the user's matches into rows grouped under date headings, each heading also showing the
 * match's city and state. A new heading starts at the first row and wherever sameSection finds
 * that a row's match date leaves the group of the row above. Groups are hour by hour for today and
 * calendar day for older matches. The last row still shows its user, but also shows a loading view
 * and requests the next set from the activity while the activity reports more matches queued.
 * setList replaces the list and redraws.
 */
package com.ixnovio.canwenetwork.adapters;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnovio.canwenetwork.MatchesActivity;
import com.ixnovio.canwenetwork.R;
import com.ixnovio.canwenetwork.model.User;
import com.ixnovio.canwenetwork.utils.DateUtil;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.canwenetwork.utils.RemoteImageLoader;
import com.ixnovio.canwenetwork.utils.UIUtil;
import com.ixnovio.canwenetwork.utils.UIUtil.CWNFont;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class MatchesListAdapter extends AbstractListAdapter<User> {
    private MatchesActivity mContext;
    
    public MatchesListAdapter(MatchesActivity c, ArrayList<User> list) {
        super(c, list);
        mContext = c;
    }
    
    /**
     * Grouping is decided by the later row's date alone. If that date falls on today, only the
     * hours of day of the two dates are compared; otherwise both must share year and day of year.
     * For example, 14:10 and 14:50 today are one section, 13:59 and 14:10 today are two, and 09:00
     * and 23:00 yesterday are one. A failure, such as a null date, is logged and returns false,
     * which starts a new section.
     */
    private boolean sameSection(Date compare, Date match) {
        boolean result = false;
        try {
            Calendar comp = GregorianCalendar.getInstance();
            comp.setTime(compare);
            
            Calendar matchCal = GregorianCalendar.getInstance();
            matchCal.setTime(match);
            
            //always be comparing to the current time
            Calendar today = GregorianCalendar.getInstance();
            
            //today's matches are grouped by hour, older ones by calendar day
            if (matchCal.get(Calendar.YEAR) == today.get(Calendar.YEAR) && matchCal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
                //today
                if (comp.get(Calendar.HOUR_OF_DAY) == matchCal.get(Calendar.HOUR_OF_DAY)) {
                    result = true;
                }
                else {
                    result = false;
                }
            }
            else { //earlier days
                if (comp.get(Calendar.YEAR) == matchCal.get(Calendar.YEAR) && matchCal.get(Calendar.DAY_OF_YEAR) == comp.get(Calendar.DAY_OF_YEAR)) {
                    result = true;
                }
                else {
                    result = false;
                }
            }
        }
        catch (Exception e) {
            Logger.error("sameSection", e);
        }
        
        return result;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            final User user = getItem(position);
            final MatchViewHolder holder;
           
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.map_list_item, parent, false);
                holder = new MatchViewHolder();
                
                holder.name = ((TextView) convertView.findViewById(R.id.name));
                holder.blurb = ((TextView) convertView.findViewById(R.id.blurb));
                holder.industry = ((TextView) convertView.findViewById(R.id.industry));
                holder.distance = ((TextView) convertView.findViewById(R.id.distance));
                holder.percent = ((TextView) convertView.findViewById(R.id.percentage));
                holder.image = ((ImageView) convertView.findViewById(R.id.match_img));
                holder.label = ((TextView) convertView.findViewById(R.id.label));
                holder.labelRight = ((TextView) convertView.findViewById(R.id.label_right));
                holder.labelContainer = convertView.findViewById(R.id.map_list_label_container);
                holder.loading = convertView.findViewById(R.id.loading_view);
                
                UIUtil.setFont(holder.name, CWNFont.MUSEO_700_SANS, mContext);
                UIUtil.setFont(holder.industry, CWNFont.MUSEO_500_SANS, mContext);
                UIUtil.setFont(holder.distance, CWNFont.FUTURA, mContext);
                UIUtil.setFont(holder.percent, CWNFont.FUTURA, mContext);
                UIUtil.setFont((TextView) convertView.findViewById(R.id.match),
                        CWNFont.FUTURA, mContext);
                UIUtil.setFont(holder.label, CWNFont.MUSEO_500_SANS, mContext);
                UIUtil.setFont(holder.labelRight, CWNFont.MUSEO_500_SANS, mContext);
                
                convertView.setTag(holder);
            }
            else {
                holder = (MatchViewHolder) convertView.getTag();
            }
            
            // The loading view rides on the last real row rather than replacing it. It shows only
            // while the activity reports more matches.
            if (position == mList.size() - 1) {
                if (mContext.seenQueueHasMoreMatches()) {
                    holder.loading.setVisibility(View.VISIBLE);
                    
                    // Every bind of that row posts another request, run 500 ms later on the
                    // binding thread's looper.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mContext.getNextUserSet();
                        }
                    }, 500);
                }
                else {
                    holder.loading.setVisibility(View.GONE);
                }
            }
            else {
                // Hidden on other rows, because a recycled view may have been the last row before.
                holder.loading.setVisibility(View.GONE);
            }
                           
            // Row 0 always gets a heading; a later row gets one when its date leaves the previous
            // row's section.
            if (position == 0 || !sameSection(getItem(position - 1).getMatchData().getMatchDate(), getItem(position).getMatchData().getMatchDate())) {
                // The left text is the relative date of the match; the right text is its city and
                // state joined with a comma, both uppercased.
                setLabel(holder,
                         DateUtil.getRelativeMatchDate(user.getMatchData().getMatchDate(), mContext).toUpperCase(),
                         String.format("%s, %s", user.getMatchData().getCity(), user.getMatchData().getState()).toUpperCase());
            }
            else {
                // Hidden explicitly, as a recycled row may have carried a heading.
                holder.labelContainer.setVisibility(View.GONE);
            }

            holder.name.setText(user.getFullName().toUpperCase());
            // A stored match may have no headline; the row then shows none.
            holder.industry.setText(null == user.getHeadline() ? "" : user.getHeadline().toUpperCase());
            
            holder.distance.setText(user.getDistanceInLocalUnits());
            
            Double matchAmt = user.getOverallRating();
            // The rating is treated as a fraction and truncated, e.g. 0.876 gives "87%"; a missing
            // rating is NaN and gives "0%".
            holder.percent.setText(String.format("%d%%", (int) (matchAmt * 100)));
            
            holder.blurb.setText(user.getBlurb());
            
            // The default picture is set before the remote load, so a recycled row drops the
            // previous match's photo.
            holder.image.setImageResource(R.drawable.profile_pic_default);
            RemoteImageLoader.loadImage(user.getImage(), holder.image, mContext);
        }
        catch (Exception e) {
           // Any binding failure is logged, and the row is returned as far as it was filled.
           Logger.error("MatchesListAdapter_getView", e);
        }
        
        return convertView;
    }
    
    private static class MatchViewHolder {
        TextView name, blurb, industry, distance, percent, label, labelRight;
        View labelContainer, loading;
        ImageView image;
    }
    
    /**
     * Shows the heading strip and fills its two texts; a failure here is only logged and does not
     * stop the rest of the bind.
     */
    private void setLabel(MatchViewHolder holder, String dateLeft, String cityRight) {
        try {
            holder.labelContainer.setVisibility(View.VISIBLE);
            holder.label.setText(dateLeft);
            holder.labelRight.setText(cityRight);
        }
        catch (Exception e) {
            Logger.error("setLabel", e);
        }
    }
    
    /**
     * Replaces the backing list by reference and redraws.
     */
    public void setList(ArrayList<User> list) {
        mList = list;
        notifyDataSetChanged();
    }
}
