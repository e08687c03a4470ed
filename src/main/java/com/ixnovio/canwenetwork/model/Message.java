/*
 * Represents one chat message between the current user and another user, built either from a
 * server JSON object or from a local database cursor row. Both constructors catch and log any
 * exception, so a malformed source yields a partly filled object instead of a throw. The JSON path
 * decides which side of the message is the other user by comparing the sender id with the current
 * user's id, and the date helpers turn the stored server date string into a Date or a relative
 * label.
 */
package com.ixnovio.canwenetwork.model;

import android.content.Context;
import android.database.Cursor;

import com.ixnovio.canwenetwork.utils.DateUtil;
import com.ixnovio.canwenetwork.utils.Logger;

import java.util.Date;

import org.json.JSONObject;

public class Message
{
    private long        mId;
    private long        mSenderId;
    private long        mRecipientId;
    private String      mCreatedDate;
    private String      mLookupKey;
    private boolean     mIsRead;
    private boolean     mIsHidden;
    private String      mText;
    private User        mOtherUser;
    private long        mEventId;


    public Message() {}

    public Message( JSONObject message, CurrentUser me )
    {

        try
        {
            this.setId(message.optLong("id"));
            // optJSONObject returns null when sender or recipient is absent, so the chained
            // optLong throws; the catch below then leaves this and every later field at its
            // default.
            this.setSenderId(message.optJSONObject("sender").optLong("id"));
            this.setRecipientId(message.optJSONObject("recipient").optLong("id"));
            this.setCreatedDate(message.optString("created_date"));
            this.setLookupKey(message.optString("lookup_key"));
            this.setIsRead(message.optBoolean("read"));
            this.setIsHidden(message.optBoolean("hidden"));
            // getString throws when text is missing, which skips the other-user step, so
            // getOtherUser stays null.
            this.setText(message.getString("text"));

            User other;

            if( getSenderId() == me.getId() )
            {
                other = new User( message.getJSONObject("recipient") );
            }
            else
            {
                other = new User( message.getJSONObject("sender") );
                this.setEventId(message.getJSONObject("sender").optLong("event_id"));
            }

            this.setOtherUser(other);
        }
        catch ( Exception e )
        {
            Logger.error("Message", e);
        }

    }

    // Cursor
    /////////////////////////////////////////////////////////////////////
    public Message( Cursor cursor, User other )
    {
        // Columns are read by position: 0 id, 1 sender, 2 recipient, 3 created date, 4 lookup key,
        // 5 read and 6 hidden as integers where nonzero means true, 7 text; the query must select
        // them in this order, and event id is not read, staying 0.
        try
        {
            this.setId( cursor.getLong(0) );
            this.setSenderId( cursor.getLong(1) );
            this.setRecipientId( cursor.getLong(2) );
            this.setCreatedDate( cursor.getString(3) );
            this.setLookupKey( cursor.getString(4) );
            this.setIsRead( cursor.getInt(5) != 0 );
            this.setIsHidden( cursor.getInt(6) != 0 );
            this.setText( cursor.getString(7) );
            this.setOtherUser(other);
        }
        catch ( Exception e )
        {
            Logger.error("Message", e);
        }
    }

    public boolean isIncoming()
    {
        // True when the other user is not the recipient, meaning the other user sent it; for
        // example other id 9 and recipient 5 give true. Throws if no other user was set.
        return getOtherUser().getId() != getRecipientId();
    }

    public Date getCreatedDateObj()
    {
        // Starts as the current time so a parse failure returns now instead of throwing.
        Date date = new Date();
        try
        {
            date = DateUtil.parseServerDate( this.getCreatedDate() );
        }
        catch ( Exception e )
        {
            Logger.error("getCreatedDateObj", e);
        }
        return date;
    }

    public String getRelativeDate( Context context )
    {
        String relDate = "";
        try
        {
            relDate = DateUtil.getRelativeMessageDate( this.getCreatedDateObj(), context );
        }
        catch ( Exception e )
        {
            Logger.error("getRelativeDate", e);
        }
        return relDate;
    }

    public static String generateMatchValue( long id1, long id2 )
    {
        // smaller id first, so both users produce the same value
        if( id1 < id2 )
        {
            // For example (42, 7) and (7, 42) both give "7,42"; equal ids take the else branch and
            // give "7,7".
            return String.format("%s,%s", id1, id2);
        }
        else
        {
            return String.format("%s,%s", id2, id1);
        }
    }

    public void setId(long id) {
        this.mId = id;
    }
    public long getId() {
        return this.mId;
    }
    public void setSenderId(long senderId) {
        this.mSenderId = senderId;
    }
    public long getSenderId() {
        return this.mSenderId;
    }
    public void setRecipientId(long recipientId) {
        this.mRecipientId = recipientId;
    }
    public long getRecipientId() {
        return this.mRecipientId;
    }
    public void setCreatedDate(String createdDate) {
        this.mCreatedDate = createdDate;
    }
    public String getCreatedDate() {
        return this.mCreatedDate;
    }
    public void setLookupKey(String lookupKey) {
        this.mLookupKey = lookupKey;
    }
    public String getLookupKey() {
        return this.mLookupKey;
    }
    public void setIsRead(boolean read) {
        this.mIsRead = read;
    }
    public boolean getIsRead() {
        return this.mIsRead;
    }
    public void setIsHidden(boolean hidden) {
        this.mIsHidden = hidden;
    }
    public boolean getIsHidden() {
        return this.mIsHidden;
    }
    public void setText(String text) {
        this.mText = text;
    }
    public String getText() {
        return this.mText;
    }
    public void setOtherUser(User otherUser) {
        this.mOtherUser = otherUser;
    }
    public User getOtherUser() {
        return this.mOtherUser;
    }
    public void setEvent_id( long value ) { this.mEventId = value; }
    public void setEventId( long value ) { this.mEventId = value; }
    public long getEventId() { return this.mEventId; }

}
