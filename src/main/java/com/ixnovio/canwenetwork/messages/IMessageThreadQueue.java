/*
 * Declares paging over thread summaries: batches of BATCH_SIZE go to a callback, a query switches
 * to filtered results, and the offset counts items handed out.
 */
package com.ixnovio.canwenetwork.messages;

import com.ixnovio.canwenetwork.model.IThreadSummary;

import java.util.List;

public interface IMessageThreadQueue {

	public static final int BATCH_SIZE = 25;
	
	public interface IThreadsCallback {
		public void callback(List<IThreadSummary> threads);
	}

	public void init();
	
	public void getNextSet(IThreadsCallback callback);

	public boolean hasMoreThreads();

	public void setQuery(String query);

	public void clearQuery();
	
	public int getOffset();
}
