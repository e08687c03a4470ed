/*
 * Binds chat messages to bubble rows, reusing each row's child views through a ViewHolder stored
 * as the row's tag. Incoming and outgoing messages differ in bubble drawable, in which side the
 * avatar sits on, and in what a tap on the avatar opens. For an incoming message the tap opens an
 * event or the other user's profile; for an outgoing one it opens the user's own profile. The
 * avatar shows the sender's image or the current user's image, and the time is shown as a relative
 * date when it parses. The list can be replaced, appended to or trimmed.
 */
package com.ixnovio.canwenetwork.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnovio.canwenetwork.EventDetailsActivity;
import com.ixnovio.canwenetwork.MyProfileActivity;
import com.ixnovio.canwenetwork.ProfileActivity;
import com.ixnovio.canwenetwork.R;
import com.ixnovio.canwenetwork.model.CurrentUser;
import com.ixnovio.canwenetwork.model.Message;
import com.ixnovio.canwenetwork.utils.DateUtil;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.canwenetwork.utils.RemoteImageLoader;
import com.ixnovio.insights.Insights;

import java.util.ArrayList;

public class ConversationListAdapter extends AbstractListAdapter<Message> {
	private Context mContext;
    private CurrentUser mCurrentUser;
	
	public ConversationListAdapter(Context c, ArrayList<Message> list, CurrentUser currentUser) {
		super(c, list);
		mContext = c;
        mCurrentUser = currentUser;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        try {
            ViewHolder holder;
            // A row is inflated only when no recycled view is given. Otherwise its holder is
            // reused, and every field below is rebound because the row may have shown another
            // message.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.conversation_item, parent, false);
                
                holder = new ViewHolder();
                holder.messageHolder = (RelativeLayout) convertView.findViewById(R.id.msg_holder);
                holder.message = (TextView) convertView.findViewById(R.id.message);
                holder.time = (TextView) convertView.findViewById(R.id.message_time);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);

                convertView.setTag(holder);
            } else {
            	holder = (ViewHolder) convertView.getTag();
            }

            final Message msg = mList.get(position);

            holder.messageHolder.setBackgroundResource(msg.isIncoming()
                    ? R.drawable.msg_bubble_received : R.drawable.msg_bubble_sent);

            RelativeLayout.LayoutParams iconLP =
                    (RelativeLayout.LayoutParams) holder.icon.getLayoutParams();

            RelativeLayout.LayoutParams msgLP =
                    (RelativeLayout.LayoutParams) holder.messageHolder.getLayoutParams();

            // Recycled rows keep their earlier layout rules, so each branch both sets its own side
            // and clears the opposite rule with 0. For example, a row that last showed a sent
            // message still has ALIGN_PARENT_RIGHT, which must be removed before aligning left.
            if (msg.isIncoming()) {
                iconLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                iconLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                msgLP.addRule(RelativeLayout.RIGHT_OF, holder.icon.getId());
                msgLP.addRule(RelativeLayout.LEFT_OF, 0);

                holder.icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the event's details when the message has a non-zero event id,
                        // otherwise the sender's profile. Each path records an analytics event
                        // naming the id it used.
                        if (Long.valueOf(msg.getEventId()) != null && msg.getEventId() != 0) {
                        	Insights.addEvent("Message Image Pressed", new String[] { "event_id" }, new String[] { (msg.getEventId() + "") });
                            Intent i = new Intent(mContext, EventDetailsActivity.class);
                            i.putExtra("EventId", msg.getEventId());
                            mContext.startActivity(i);
                        } else {
                        	Insights.addEvent("Message Image Pressed", new String[] { "user_id" }, new String[] { (msg.getOtherUser().getId() + "") });
                            Intent i = new Intent(mContext, ProfileActivity.class);
                            i.putExtra("user_id", msg.getOtherUser().getId());
                            mContext.startActivity(i);
                        }
                    }
                });
            } else {
                iconLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                iconLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                msgLP.addRule(RelativeLayout.LEFT_OF, holder.icon.getId());
                msgLP.addRule(RelativeLayout.RIGHT_OF, 0);
                holder.icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(mContext, MyProfileActivity.class);
                        mContext.startActivity(i);
                    }
                });
            }

            holder.icon.setLayoutParams(iconLP);

            holder.message.setText(msg.getText());
            // The raw server date is set first, so it stays shown if parsing or formatting fails
            // and the empty catch swallows the error.
            holder.time.setText(msg.getCreatedDate());
            try{
                holder.time.setText(DateUtil.getRelativeMessageDate(DateUtil.parseServerDate(msg.getCreatedDate()), mContext));
            } catch (Exception e) { }

            // The default picture is set before the asynchronous load, so a recycled row doesn't
            // keep the previous avatar while the new one loads.
            holder.icon.setImageResource(R.drawable.profile_pic_default);
            RemoteImageLoader.loadImage(msg.isIncoming() ?
                    msg.getOtherUser().getImage() : mCurrentUser.getImage(), holder.icon, mContext);
        } catch(Exception error) {
            Logger.error("", error);
        }

        return convertView;
	}

    public void setList(ArrayList<Message> list){
        mList = list;
        notifyDataSetChanged();
    }

    /**
     * Appends at the end and redraws the list.
     */
    public void add(Message msg) {
        mList.add(msg);
        notifyDataSetChanged();
    }

    /**
     * remove and removeLastMessage change the list without calling notifyDataSetChanged, so the
     * caller must do that for the rows to update.
     */
    public void remove(Message msg) {
        mList.remove(msg);
    }

    /**
     * Removes the last element; on an empty list the index is -1 and ArrayList throws
     * IndexOutOfBoundsException.
     */
    public void removeLastMessage() {
        mList.remove(mList.size() - 1);
    }

    private static class ViewHolder {
		RelativeLayout messageHolder;
        TextView message;
		TextView time;
		ImageView icon;
	}
}
