/*
 * Declares a special-event screen: web view setup, loading events through an ISpecialEventManager
 * callback, storing the result, marking an event viewed and reading its id.
 */
package com.ixnovio.canwenetwork.activities;

import android.content.Intent;

import com.ixnovio.canwenetwork.model.ISpecialEvent;
import com.ixnovio.canwenetwork.specialevents.ISpecialEventManager;

import java.util.ArrayList;

public interface ISpecialEventActivity {

    //Keys
    public static final String KEY_SPECIAL_EVENT_ID = "id";

    //Settings
    void setUpWebView();

    //Data
    void getSpecialEvents(ISpecialEventManager aEventManager, ISpecialEventManager.IGetEventsCallback callback);

    void setSpecialEvent(ArrayList<ISpecialEvent> aSpecialEvents);

    void setSpecialEventViewed();

    /**
     * Reads the event id from the Intent; KEY_SPECIAL_EVENT_ID names the extra.
     */
    void setSpecialEventId(Intent aIntent);

}
