package com.ixnovio.canwenetwork.groups;

import java.util.List;

import org.json.JSONObject;

/**
 * Pages group member details to a receiver in batches while fetching more in the background.
 */
public interface INetworkGroupDetailsQueue {

	public interface ISetReceiver {
	    void onReceive(List<INetworkGroupDetailsItem> list);
	}
	
	

	/*
	 * Sends the request for the first set
	 */
	void init();
	
	/*
	 * @param receiver see {@link ISetReceiver}
	 * 
	 * If we are searching then use the search items
	 * that match the query, else use all items.
	 * If items are available past the offset, pass up to BATCH_SIZE
	 * of them to the receiver and increment offset by BATCH_SIZE.
	 * 
	 * Then, unless the end of the list was reached, send a request
	 * to get more {@link GetNetworkDetailsRequest}; when the response
	 * comes back getNextSet(receiver) is called again if a receiver
	 * is still waiting.
	 * 
	 * If no items are available and no request is running,
	 * the receiver gets an empty list.
	 */
	void getNextSet(ISetReceiver receiver);
	
	/*
	 * Do search/filter on list
	 * @param query
	 */
	void setQuery(String query);
	
	void clearQuery();
	
	/*
	 * true if offset is < size of array
	 * or a request is still running
	 * 
	 * @return boolean
	 */
	boolean hasMoreItems();
	
	/**
	 * Offset counts handed-out items in steps of BATCH_SIZE, so it can exceed the list size.
	 */
	int getOffset();
	
	/*
	 * Parses each item in the values of the JSONObject
	 * and sets its group headline.
	 * 
	 * Then add to current appropriate list, depending on
	 * if we are searching, add to {@link mSearchItems}
	 * else {@link mItems}
	 * 
	 * @param detailItem
	 */
	void parseDetailItems(JSONObject detailItem);
	
	/*
	 * Batch size
	 */
	int BATCH_SIZE = 25;
}
