package com.ixnovio.canwenetwork.model;

/**
 * A summary of a message thread. The snake_case setters accompany the camelCase getters,
 * so that flexjson can bind the server's JSON keys to them.
 */
public interface IThreadSummary {
	public void setNumMsgsUnread(Integer numMsgsUnread);
	public void setLastTimeSent(String lastTimeSent);
	public String getLastTimeSent();
	public Integer getNumMsgsUnread();
	public Integer getNumReceivedMsgs();
	public User getOtherUser();
	public void setNum_unread_messages(Integer num_unread_messages);
	public void setNum_received_messages(Integer num_received_messages);
	public void setLast_sent_time(String last_sent_time);
	public void setOther_user(User other_user);
	public void setText(String text);
	public String getText();
	public void setOtherUser(User o);
}
