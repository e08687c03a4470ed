/*
 * Keeps an in-memory list of special events backed by SharedPrefsManager, loaded by a background
 * task that the constructor starts. While that load runs, the mInflatingEvents flag sends
 * additions into a queue and holds back a getEvents callback. When the load finishes on the UI
 * thread, the queue is merged, the list is saved, and the held callback receives the list. Each
 * direct add, and each pruning that removes something, ends with a save of the whole list.
 */
package com.ixnovio.canwenetwork.specialevents.impl;

import android.content.Context;
import android.os.AsyncTask;

import com.ixnovio.canwenetwork.model.ISpecialEvent;
import com.ixnovio.canwenetwork.specialevents.ISpecialEventManager;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.canwenetwork.utils.SharedPrefsManager;

import java.util.ArrayList;
import java.util.Iterator;

public class SpecialEventManager implements ISpecialEventManager {
	
	private ArrayList<ISpecialEvent> mEvents = new ArrayList<ISpecialEvent>();
	private SharedPrefsManager mManager;
	/**
	 * True from onPreExecute until onPostExecute; while set, adds go to mTempEvents and getEvents
	 * callbacks are held instead of answered.
	 */
	private boolean mInflatingEvents = false;
	private ArrayList<ISpecialEvent> mTempEvents = new ArrayList<ISpecialEvent>();
	/**
	 * Only one pending callback is held, so a second getEvents call during loading replaces the
	 * first.
	 */
	private IGetEventsCallback mCallback;
	private Context mContext;
	
	public SpecialEventManager(Context context) {
		mContext = context;
		inflate();
	}
	
	public void inflate() {
		new InflateSpecialEventsTask().execute();
	}
	
	public void addSpecialEvent(ISpecialEvent event) {
		try {
			if(mInflatingEvents) {
				Logger.debug("adding special event to queue");
				mTempEvents.add(event);
			}
			else {
				Logger.debug("adding special event meowz!!!");
				// Removing first means an event equal to one already stored replaces it and moves
				// to the end, rather than appearing twice.
				mEvents.remove(event);
				mEvents.add(event);
				saveSpecialEvents();
			}
		}
		catch(Exception e) {
			Logger.error("addSpecialEvent", e);
		}
	}
	
	public void removeExpiredEvents() {
		try {
			boolean removedEvents = false;
			// Removes through the iterator so the list can shrink while it is walked; the save
			// runs only when at least one event has expired.
			Iterator<ISpecialEvent> it = mEvents.iterator();
			while(it.hasNext()) {
				ISpecialEvent e = it.next();
				if(e.isExpired()) {
					it.remove();
					removedEvents = true;
				}
			}
			if(removedEvents) {
				saveSpecialEvents();
			}
		}
		catch(Exception e) {
			Logger.error("removeExpiredEvents", e);
		}
	}
	
	public void getEvents(IGetEventsCallback callback) {
		if(!mInflatingEvents) {
			Logger.debug("# Special Events: " + mEvents.size());
			// Passes the live list itself, so the receiver sees later additions and removals.
			callback.callback(mEvents);
		}
		else {
			mCallback = callback;
		}				
	}
	
	public void saveSpecialEvents() {
		try {
			Logger.debug("saveSpecialEvents: " + mEvents.size());
			mManager.saveSpecialEvents(mEvents);
		}
		catch(Exception e) {
			Logger.error("saveSpecialEvents", e);
		}
	}
	
	private class InflateSpecialEventsTask extends AsyncTask<Void, Void, Void> {
		
		public InflateSpecialEventsTask() {
			
		}
		
		@Override
		protected void onPreExecute() {
			mInflatingEvents = true;
		}
		
		@Override
		protected Void doInBackground(Void...params) {
			try {
				mManager = new SharedPrefsManager(mContext);
				// Runs off the UI thread; the loaded list replaces mEvents and is then pruned,
				// which also saves it if anything expired.
				mEvents = mManager.getSpecialEvents();
				removeExpiredEvents();
			}
			catch(Exception e) {
				Logger.error("InflateSpecialEventsTask_doInBackground", e);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void unused) { 
			super.onPostExecute(unused);
			try {
				mInflatingEvents = false;
				if(mTempEvents.size() > 0) {
					// merge events queued while inflating
					mEvents.removeAll(mTempEvents);
					// Because removeAll runs before addAll, a queued event equal to a loaded one
					// ends up in the list once, at the end, as the queued instance.
					mEvents.addAll(mTempEvents);
					mTempEvents.clear();
					saveSpecialEvents();
				}
				if(mCallback != null) {
					// The flag is already cleared, so getEvents answers the held callback
					// directly; the callback is then dropped so it fires only once.
					getEvents(mCallback);
					mCallback = null;
				}
			}
			catch(Exception e) {
				Logger.error("InflateSpecialEventsTask_onPostExecute", e);
			}
		}
	}


}
