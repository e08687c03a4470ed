/*
 * Declares a network group details screen: loading the details, searching, removing a user by id
 * from the items, and reacting to item, invite and clear-search clicks and hiding the keyboard.
 */
package com.ixnovio.canwenetwork.activities;

import android.view.View;

import com.ixnovio.canwenetwork.groups.INetworkGroupDetailsItem;

public interface IMyNetworkDetailsActivity {
        
        //Extras
    public static final String KEY_URL = "url";
            
        //Data
    void getNetworkDetails();
        
    void search();
        
    void removeUserFromItems(long selectedUserId);
        
        //View Callbacks
        
    void detailsItemClick(INetworkGroupDetailsItem aItem);

    void clearSearch(View aView);

    void inviteClick(INetworkGroupDetailsItem aItem);
        
        //Views
    void hideKeyboard();
}
