/*
 * Binds a paged list of users into list rows, reusing inflated rows through a holder stored as the
 * row's tag. The row at the last index never shows its user. It shows a loading view instead and,
 * half a second later, asks the owning activity for the next set of users. Callers can swap in a
 * whole new list with setList or drop one user with removeByUserId, and either one triggers a
 * redraw.
 */
package com.ixnovio.canwenetwork.adapters;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnovio.canwenetwork.EveryoneActivity;
import com.ixnovio.canwenetwork.R;
import com.ixnovio.canwenetwork.model.User;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.canwenetwork.utils.RemoteImageLoader;
import com.ixnovio.canwenetwork.utils.UIUtil;
import com.ixnovio.canwenetwork.utils.UIUtil.CWNFont;

import java.util.ArrayList;

public class EveryoneListAdapter extends AbstractListAdapter<User> {
    private EveryoneActivity mContext;

    public EveryoneListAdapter(EveryoneActivity c, ArrayList<User> list) {
        super(c, list);
        mContext = c;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            Logger.debug("getView");
            final ViewHolder holder;

            // Only a freshly inflated row looks up its children and sets fonts; a recycled row
            // already carries its holder as the tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.everyone_list_item, parent, false);
                holder = new ViewHolder();
                holder.name = ((TextView) convertView.findViewById(R.id.name));
                holder.title = ((TextView) convertView.findViewById(R.id.title));
                holder.distance = ((TextView) convertView.findViewById(R.id.distance));
                holder.image = ((ImageView) convertView.findViewById(R.id.image));
                holder.row = convertView.findViewById(R.id.row_holder);
                holder.loading = convertView.findViewById(R.id.loading_view);
                convertView.setTag(holder);
                
                UIUtil.setFont(holder.name, CWNFont.MUSEO_700_SANS, mContext);
                UIUtil.setFont(holder.title, CWNFont.MUSEO_500_SANS_IT, mContext);
                UIUtil.setFont(holder.distance, CWNFont.FUTURA, mContext);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }
    
            if (position == mList.size() - 1) { //last row is a loading placeholder that requests the next set
                holder.loading.setVisibility(View.VISIBLE);
                holder.row.setVisibility(View.GONE);
                
                // Each bind of the last row posts another delayed request. For example, with 21
                // items, binding position 20 schedules getNextUserSet 500 ms later on the binding
                // thread's looper.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mContext.getNextUserSet();
                    }
                }, 500);
            }
            else {
                // Both visibilities are reset because a recycled row may have been the placeholder
                // the last time it was bound.
                holder.loading.setVisibility(View.GONE);
                holder.row.setVisibility(View.VISIBLE);
                
                final User match = mList.get(position);
                holder.name.setText(match.getFullName().toUpperCase());
                holder.title.setText(match.getHeadline().toUpperCase());
                holder.distance.setText(match.getDistanceInLocalUnits());

                // The default picture is set before the remote load, so a recycled row does not
                // keep the previous user's photo while the new one loads.
                holder.image.setImageResource(R.drawable.profile_pic_default);
                RemoteImageLoader.loadImage(match.getImage(), holder.image, mContext);
            }
        }
        catch (Exception e) {
            // A failure while binding is logged, and the row is returned as far as it was filled.
            Logger.error("getView", e);
        }
        
        return convertView;
    }
    
    private static class ViewHolder {
        TextView name;
        TextView title;
        TextView distance;
        ImageView image;
        View row;
        View loading;
    }
    
    /**
     * Scans every element and keeps the last index whose id compares equal, then removes only that
     * one; with no match, nothing changes and no redraw happens.
     */
    public void removeByUserId(Long userId) {
        int indexToRemove = -1;
        for (int i = 0; i < mList.size(); i++) {
            if (mList.get(i).getId() == userId) {
                indexToRemove = i;
            }
        }
        if (indexToRemove > -1) {
            mList.remove(indexToRemove);
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces the backing list by reference, so the adapter now reads the caller's list directly.
     */
    public void setList(ArrayList<User> list) {
        mList = list;
        notifyDataSetChanged();
    }
}
