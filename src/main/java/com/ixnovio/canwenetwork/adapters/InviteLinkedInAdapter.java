/*
 * Fills rows for invitees, each showing name, title and photo, split into people already on CWN
 * and people who can be invited. Non-members get an invite button or, once invited, a check mark.
 * Pressing the button records an analytics event with the LinkedIn id, stores the person on the
 * activity as the current invitee, and opens the message screen for a result under INVITE_SINGLE.
 * setList replaces the whole list and redraws.
 */
package com.ixnovio.canwenetwork.adapters;

import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnovio.canwenetwork.InviteLinkedInActivity;
import com.ixnovio.canwenetwork.InviteMessageActivity;
import com.ixnovio.canwenetwork.R;
import com.ixnovio.canwenetwork.model.Invitee;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.canwenetwork.utils.RemoteImageLoader;
import com.ixnovio.canwenetwork.utils.UIUtil;
import com.ixnovio.canwenetwork.utils.UIUtil.CWNFont;
import com.ixnovio.insights.Insights;

import java.util.ArrayList;

public class InviteLinkedInAdapter extends AbstractListAdapter<Invitee> {
    private InviteLinkedInActivity mContext;
    /**
     * Section titles are read from resources once, so each bind only assigns them.
     */
    private String mCWNContacts, mInviteToCWN;

    public InviteLinkedInAdapter(InviteLinkedInActivity c, ArrayList<Invitee> list) {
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
          
           final Invitee i = getItem(position);
           // A recycled row may carry any visibility, so it is made visible on every bind.
           convertView.setVisibility(View.VISIBLE);
           
           //section label on the first row and where CWN contacts give way to non-members
           if (position == 0 || (!i.isCwnUser() && getItem(position - 1).isCwnUser())) {
               Logger.debug("Houston, we have a label");
               // For the list [member, member, non-member, non-member], a label shows at position
               // 0 with the CWN-contacts title and at position 2 with the invite title. A list
               // that starts with a non-member gets only the invite title, at position 0.
               convertView.findViewById(R.id.label_container).setVisibility(View.VISIBLE);
               holder.label.setText(i.isCwnUser() ? mCWNContacts : mInviteToCWN);
           }
           else {
               // Hidden explicitly, since a recycled row may have shown a label before.
               convertView.findViewById(R.id.label_container).setVisibility(View.GONE);
           }
           // A missing name part or title shows blank, so the rest of the row is still bound.
           holder.name.setText(String.format("%s %s", null == i.getFirstName() ? "" : i.getFirstName(),
                   null == i.getLastName() ? "" : i.getLastName()).toUpperCase());
           holder.title.setText(null == i.getTitle() ? "" : i.getTitle().toUpperCase());
           
           // The default picture goes in first, so a recycled row does not keep the previous
           // person's photo while the new one loads.
           holder.icon.setImageResource(R.drawable.profile_pic_default);
           RemoteImageLoader.loadImage(i.getImage(), holder.icon, mContext);
           
           if (i.isCwnUser()) {
               // Members need no invite action, so both the button and the check mark are removed
               // from the layout.
               holder.invite.setVisibility(View.GONE);
               holder.check.setVisibility(View.GONE);
           }
           else {
               // INVISIBLE rather than GONE keeps the button's space reserved, whether the row
               // shows the button or the check mark.
               holder.invite.setVisibility(i.isInvited() ? View.INVISIBLE : View.VISIBLE);
               holder.check.setVisibility(i.isInvited() ? View.VISIBLE : View.INVISIBLE);
    
               // The position is stored on the button and read back at click time. The handler
               // then fetches the invitee through getItem at the position last bound to this row.
               holder.invite.setTag(position);
    
               holder.invite.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       Invitee invitee = getItem((Integer) v.getTag());
                       Insights.addEvent("Invite Button Pressed", new String[] {"li_user_id"}, new String[] {invitee.getLiId()});
                       
                       Intent intent = new Intent(mContext, InviteMessageActivity.class);
                       
                       intent.putExtra("linkedin_id", invitee.getLiId());
                       intent.putExtra("name", invitee.getFirstName());
                       // The invitee is handed to the activity before the message screen starts;
                       // only the LinkedIn id and first name travel in the intent.
                       mContext.setCurrentInvitee(invitee);
                       mContext.startActivityForResult(intent, InviteLinkedInActivity.INVITE_SINGLE);
                   }
               });
           }
        }
        catch (Exception e) {
            // Errors while binding are logged with an empty message, and the row is returned as
            // far as it got.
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
  public void setList(ArrayList<Invitee> list) {
      mList = list;
      notifyDataSetChanged();
  }
}
