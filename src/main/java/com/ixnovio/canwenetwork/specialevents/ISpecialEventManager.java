/*
 * Contract for a store of special events: loading them, adding, pruning expired ones, saving, and
 * handing the list to a callback.
 */
package com.ixnovio.canwenetwork.specialevents;

import com.ixnovio.canwenetwork.model.ISpecialEvent;

import java.util.ArrayList;

public interface ISpecialEventManager {
	
	public void inflate();
	public void addSpecialEvent(ISpecialEvent event);
	public void removeExpiredEvents();
	public void getEvents(IGetEventsCallback callback);
	public void saveSpecialEvents();
		
	public interface IGetEventsCallback {
		void callback(ArrayList<ISpecialEvent> events);
	}
}
