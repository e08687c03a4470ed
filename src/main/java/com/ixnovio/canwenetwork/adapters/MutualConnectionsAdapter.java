/*
 * Fills rows for Commonality entries, each showing name, title and photo, under one heading for
 * people already on CWN and another for people who can be invited. Non-members show an invite
 * button, or a check mark once invited. Pressing the button stores the entry on the activity as
 * the current invitee and opens the message screen for a result with request code 0, passing only
 * the LinkedIn id and first name. setList swaps in a whole new list.
 */
package com.ixnovio.canwenetwork.adapters;

import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnovio.canwenetwork.CommonItemActivity;
import com.ixnovio.canwenetwork.InviteMessageActivity;
import com.ixnovio.canwenetwork.R;
import com.ixnovio.canwenetwork.model.Commonality;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.canwenetwork.utils.RemoteImageLoader;
import com.ixnovio.canwenetwork.utils.UIUtil;
import com.ixnovio.canwenetwork.utils.UIUtil.CWNFont;

import java.util.ArrayList;

public class MutualConnectionsAdapter extends AbstractListAdapter<Commonality> {
    private CommonItemActivity mContext;
    /**
     * Section titles are read from resources once, in the constructor.
     */
    private String mCWNContacts, mInviteToCWN;

    public MutualConnectionsAdapter(CommonItemActivity c, ArrayList<Commonality> list) {
        super(c, list);
        mContext = c;
        
        Resources res = mContext.getResources();
        mCWNContacts = res.getString(R.string.cwn_contacts);
        mInviteToCWN = res.getString(R.string.invite_to_cwn);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            final ViewHolder holder;
           
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.invite_item, parent, false);
                holder = new ViewHolder();
                holder.name = ((TextView) convertView.findViewById(R.id.name));
                holder.title = ((TextView) convertView.findViewById(R.id.title));
                holder.icon = ((ImageView) convertView.findViewById(R.id.icon));
                holder.invite = ((Button) convertView.findViewById(R.id.invite));
                holder.check = ((ImageView) convertView.findViewById(R.id.check_mark));
                holder.label = ((TextView) convertView.findViewById(R.id.label));
                
                UIUtil.setFont(holder.name, CWNFont.MUSEO_700_SANS, mContext);
                UIUtil.setFont(holder.title, CWNFont.MUSEO_500_SANS_IT, mContext);
                UIUtil.setFont(holder.invite, CWNFont.NEVIS, mContext);
                UIUtil.setFont(holder.label, CWNFont.MUSEO_500_SANS, mContext);
                
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }
          
           final Commonality i = getItem(position);
           // A recycled row may carry any visibility, so every bind makes it visible.
           convertView.setVisibility(View.VISIBLE);
           
           //section label on the first row and where CWN contacts give way to non-members
           if (position == 0 || (!i.isCwnUser() && getItem(position - 1).isCwnUser())) {
               Logger.debug("Houston, we have a label");
               // For entries [member, non-member, non-member], the label shows at position 0 with
               // the CWN-contacts title and at position 1 with the invite title. If members and
               // non-members interleave, every switch from member to non-member gets its own
               // label.
               convertView.findViewById(R.id.label_container).setVisibility(View.VISIBLE);
               holder.label.setText(i.isCwnUser() ? mCWNContacts : mInviteToCWN);
           }
           else {
               // Hidden explicitly, because a recycled row may have shown a label before.
               convertView.findViewById(R.id.label_container).setVisibility(View.GONE);
           }
           // A missing name part or title shows blank, so the rest of the row is still bound.
           holder.name.setText(String.format("%s %s", null == i.getFirstName() ? "" : i.getFirstName(),
                   null == i.getLastName() ? "" : i.getLastName()).toUpperCase());
           holder.title.setText(null == i.getTitle() ? "" : i.getTitle().toUpperCase());
           
           // Setting the default first keeps a recycled row from showing the previous entry's
           // photo during the remote load.
           holder.icon.setImageResource(R.drawable.profile_pic_default);
           RemoteImageLoader.loadImage(i.getImage(), holder.icon, mContext);
           
           if (i.isCwnUser()) {
               // A member has no invite action, so both controls are removed from the layout.
               holder.invite.setVisibility(View.GONE);
               holder.check.setVisibility(View.GONE);
           }
           else {
               // INVISIBLE keeps the button's space reserved whether the row shows the button or
               // the check mark.
               holder.invite.setVisibility(i.isInvited() ? View.INVISIBLE : View.VISIBLE);
               holder.check.setVisibility(i.isInvited() ? View.VISIBLE : View.INVISIBLE);
    
               // The handler reads this tag at click time to find the entry through getItem.
               holder.invite.setTag(position);
    
               holder.invite.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       Commonality invitee = getItem((Integer) v.getTag());
                       
                       Intent intent = new Intent(mContext, InviteMessageActivity.class);
                       
                       intent.putExtra("linkedin_id", invitee.getLiId());
                       intent.putExtra("name", invitee.getFirstName());
                       mContext.setCurrentInvitee(invitee);
                       mContext.startActivityForResult(intent, 0);
                   }
               });
           }
        }
        catch (Exception e) {
            // Binding errors are logged with an empty message, and the row is returned as far as
            // it got.
            Logger.error("", e);
        }
        
        return convertView;
    }
    
  private class ViewHolder {
     TextView name, title, label;
     ImageView icon;
     ImageView check;
     Button invite;
  }
  
  /**
   * Swaps in the caller's list by reference and redraws.
   */
  public void setList(ArrayList<Commonality> list) {
      mList = list;
      notifyDataSetChanged();
  }
}
