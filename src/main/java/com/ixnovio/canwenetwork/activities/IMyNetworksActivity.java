/*
 * Declares a screen that fetches network groups, parses them from a JSON object and binds them to
 * a list.
 */
package com.ixnovio.canwenetwork.activities;

import org.json.JSONObject;

public interface IMyNetworksActivity {

    //Data
    void getNetworkGroups();
        
    void parseGroupItems(JSONObject aData);
        
        //Views
    void bindGroupsToList();
}
