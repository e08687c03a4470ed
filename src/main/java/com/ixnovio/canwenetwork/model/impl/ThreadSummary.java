package com.ixnovio.canwenetwork.model.impl;

import com.ixnovio.canwenetwork.model.IThreadSummary;
import com.ixnovio.canwenetwork.model.User;

/**
 * Defines a summary object that associates two users in a messaging thread.
 */
public class ThreadSummary implements IThreadSummary {

    /**
     * Both counters start at 0 rather than null, so their getters return 0 until a setter is
     * called.
     */
    private Integer mNumReceivedMsgs = 0;
    private String mText;
    private User mOtherUser;
    private String mLastTimeSent;
    private Integer mNumMsgsUnread = 0;

    /**
     * Gets the number of received messages in the thread.
     *
     * @return the number of received messages in the thread.
     */
    @Override
    public Integer getNumReceivedMsgs() {
        return mNumReceivedMsgs;
    }

    /**
     * Sets the number of received messages in the thread.
     *
     * @param numReceivedMsgs the number of received messages in the thread.
     */
    public void setNumReceivedMsgs(Integer numReceivedMsgs) {
        this.mNumReceivedMsgs = numReceivedMsgs;
    }

    /**
     * Sets the number of received messages in the thread.
     *
     * @param numReceivedMsgs the number of received messages in the thread.
     */
    @Override
    public void setNum_received_messages(Integer numReceivedMsgs) {
        // This has the same effect as setNumReceivedMsgs. The two names let either property
        // spelling fill the same field, and the same pairing applies to setOther_user,
        // setLast_sent_time and setNum_unread_messages.
        this.mNumReceivedMsgs = numReceivedMsgs;
    }

    /**
     * Gets the last message text received in the thread.
     *
     * @return the last message text received in the thread.
     */
    @Override
    public String getText() {
        return mText;
    }

    /**
     * Sets the last message text received in the thread.
     *
     * @param text the last message text received in the thread.
     */
    @Override
    public void setText(String text) {
        this.mText = text;
    }

    /**
     * Gets the other user of the thread.
     *
     * @return the other user of the thread.
     */
    @Override
    public User getOtherUser() {
        return mOtherUser;
    }

    /**
     * Sets the other user of the thread.
     *
     * @param other_user the other user of the thread.
     */
    @Override
    public void setOtherUser(User other_user) {
        this.mOtherUser = other_user;
    }

    /**
     * Sets the other user of the thread.
     *
     * @param other_user the other user of the thread.
     */
    @Override
    public void setOther_user(User other_user) {
        this.mOtherUser = other_user;
    }

    /**
     * Gets the last time sent of the thread.
     *
     * @return the last time sent of the thread.
     */
    @Override
    public String getLastTimeSent() {
        return mLastTimeSent;
    }

    /**
     * Sets the last time sent of the thread.
     *
     * @param last_sent_time the last time sent of the thread.
     */
    @Override
    public void setLastTimeSent(String last_sent_time) {
        this.mLastTimeSent = last_sent_time;
    }

    /**
     * Sets the last time sent of the thread.
     *
     * @param last_sent_time the last time sent of the thread.
     */
    @Override
    public void setLast_sent_time(String last_sent_time) {
        this.mLastTimeSent = last_sent_time;
    }

    /**
     * Gets the number of messages that haven't been read.
     *
     * @return the number of messages that haven't been read.
     */
    @Override
    public Integer getNumMsgsUnread() {
        return mNumMsgsUnread;
    }

    /**
     * Sets the number of messages that haven't been read.
     *
     * @param numMsgsUnread the number of messages that haven't been read.
     */
    @Override
    public void setNumMsgsUnread(Integer numMsgsUnread) {
        this.mNumMsgsUnread = numMsgsUnread;
    }

    /**
     * Sets the number of messages that haven't been read.
     *
     * @param numMsgsUnread the number of messages that haven't been read.
     */
    @Override
    public void setNum_unread_messages(Integer numMsgsUnread) {
        this.mNumMsgsUnread = numMsgsUnread;
    }



    /**
     * Hashing and equality use only the other user, so two summaries with the same other user are
     * interchangeable in sets and maps, whatever their text or counts. A null other user hashes to
     * 0 and equals only another summary whose other user is null.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mOtherUser == null) ? 0 : mOtherUser.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        // Comparing the field directly, rather than through getOtherUser, keeps the check tied to
        // the stored value. The null branch avoids calling equals on null.
        final ThreadSummary other = (ThreadSummary) obj;
        if (mOtherUser == null) {
            if (other.mOtherUser != null) {
                return false;
            }
        } else if (!mOtherUser.equals(other.mOtherUser)) {
            return false;
        }
        return true;
    }


}
