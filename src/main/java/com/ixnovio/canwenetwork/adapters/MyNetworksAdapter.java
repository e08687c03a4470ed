/*
 * Lists network group items as rows with an icon and text, adding a heading above each run of
 * items that share a headline. Each row's headline is compared with the one before it, so equal
 * headlines must sit next to each other to form one group.
 */
package com.ixnovio.canwenetwork.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnovio.canwenetwork.R;
import com.ixnovio.canwenetwork.groups.INetworkGroupItem;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.canwenetwork.utils.RemoteImageLoader;

import java.util.ArrayList;

public class MyNetworksAdapter extends AbstractListAdapter<INetworkGroupItem> {
    /**
     * Holds the same list given to the base class; getView reads the current row from it directly,
     * while the previous row comes through getItem.
     */
    private ArrayList<INetworkGroupItem> mList;
    private Context mContext;
    
    public MyNetworksAdapter(Context c, ArrayList<INetworkGroupItem> list) {
        super(c, list);
        mList = list;
        mContext = c;
    }
    
    private class ViewHolder {
        View labelContainer; 
        TextView label, text; 
        ImageView icon;
    }
     
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
       try {
           INetworkGroupItem item =  mList.get(position);
           final ViewHolder holder;
          
           if (convertView == null) {
               convertView = LayoutInflater.from(mContext).inflate(R.layout.my_networks_item, null);
               
               holder = new ViewHolder();
               holder.labelContainer = convertView.findViewById(R.id.label_container);
               holder.label = ((TextView) convertView.findViewById(R.id.label));
               holder.icon = ((ImageView) convertView.findViewById(R.id.network_group_item_icon));
               holder.text = ((TextView) convertView.findViewById(R.id.network_group_item_label));
           
               convertView.setTag(holder);
           }
           else {
               holder = (ViewHolder) convertView.getTag();
               // A recycled row starts with its heading hidden; a new row keeps whatever the
               // layout declares.
               holder.labelContainer.setVisibility(View.GONE);
           }
           
           // Row 0 compares against an empty string, so it gets a heading unless its own headline
           // is empty. For example, headlines A, A, B give headings at rows 0 and 2.
           String prevHeadline = (position == 0) ? "" : getItem(position - 1).getHeadline(); 
                  
           if (!item.getHeadline().equals(prevHeadline)) {
               holder.labelContainer.setVisibility(View.VISIBLE);
               holder.label.setText(item.getHeadline());
           }

           holder.icon.setImageResource(R.drawable.profile_pic_default);
           RemoteImageLoader.loadImage(item.getImage(), holder.icon, mContext);
           
           holder.text.setText(item.getLabel());
       }
       catch (Exception e) {
           // A failure, such as a null headline, is logged, and the row is returned as far as it
           // was bound.
           Logger.error("", e);
       }
       
       return convertView;
    }
}
