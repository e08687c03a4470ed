package com.ixnovio.canwenetwork.model.impl;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.ixnovio.canwenetwork.R;
import com.ixnovio.canwenetwork.activities.impl.SpecialEventActivity;
import com.ixnovio.canwenetwork.model.ISpecialEvent;
import com.ixnovio.canwenetwork.utils.DateUtil;
import com.ixnovio.canwenetwork.utils.Logger;

import java.util.Date;

/**
 * Defines a custom logo object model.
 */
public class SpecialEvent implements ISpecialEvent {

    private String mContentUrl;
    private String mIconUrl;
    private String mSplashUrl;
    private String mLabel;
    private String mExpirationDate;
    private String mStartDate;
    private String mCreatedDate;
    private String mLastModified;
    private long mId;
    private long mEventId;
    /**
     * Every instance starts out marked new until setIsNew(false) is called.
     */
    private boolean mIsNew = true;
    /**
     * The notification title and text start empty rather than null, so createNotification always
     * has a string to show.
     */
    private String mNotificationText = "";
    private String mNotificationTitle = "";
    private double mDistance;
    private long mRadius;
    private double mLat;
    private double mLng;

    /**
     * Gets the splash url for the event logo.
     *
     * @return the splash url for the event logo.
     */
    @Override
    public String getSplash_url() {
        return mSplashUrl;
    }

    /**
     * Sets the splash url for the event logo.
     *
     * @param splash_url the splash url for the event logo.
     */
    @Override
    public void setSplash_url(String splash_url) {
        this.mSplashUrl = splash_url;
    }

    /**
     * Gets the content url for the event logo.
     *
     * @return the content url for the event logo.
     */
    @Override
    public String getContent_url() {
        return mContentUrl;
    }

    /**
     * Sets the content url for the event logo.
     *
     * @param content_url the content url for the event logo.
     */
    @Override
    public void setContent_url(String content_url) {
        this.mContentUrl = content_url;
    }

    /**
     * Gets the label for the event logo.
     *
     * @return the label for the event logo.
     */
    @Override
    public String getLabel() {
        return mLabel;
    }

    /**
     * Sets the label for the event logo.
     *
     * @param label the label for the event logo.
     */
    @Override
    public void setLabel(String label) {
        this.mLabel = label;
    }

    /**
     * Gets the icon url for the event logo.
     *
     * @return the icon url for the event logo.
     */
    @Override
    public String getIcon_url() {
        return mIconUrl;
    }

    /**
     * Sets the icon url for the event logo.
     *
     * @param icon_url the icon url for the event logo.
     */
    @Override
    public void setIcon_url(String icon_url) {
        this.mIconUrl = icon_url;
    }

    /**
     * Gets the expiration date for the event logo.
     *
     * @return the expiration date for the event logo.
     */
    @Override
    public String getEnd_date() {
        return mExpirationDate;
    }

    /**
     * Sets the expiration date for the event logo.
     *
     * @param end_date the expiration date for the event logo.
     */
    @Override
    public void setEnd_date(String end_date) {
        this.mExpirationDate = end_date;
    }

    /**
     * Creates the expiration date for the event logo.
     *
     * @return the expiration date as java.util.Date.
     */
    @Override
    public Date createEndDate() {
        // Parsing happens on every call and nothing is cached, so a later setEnd_date takes effect
        // at once. What comes back for a null or unparsable string depends on
        // DateUtil.parseServerDate.
        return DateUtil.parseServerDate(mExpirationDate);
    }

    /**
     * Gets whether or not the event logo is new.
     *
     * @return whether or not the event logo is new.
     */
    @Override
    public boolean getIsNew() {
        return mIsNew;
    }

    /**
     * Sets whether or not the event logo is new.
     *
     * @param isNew whether or not the event logo is new.
     */
    @Override
    public void setIsNew(boolean isNew) {
        this.mIsNew = isNew;
    }

    /**
     * Determines whether or not the event logo is expired.
     *
     * @return whether or not the event logo is  expired.
     */
    @Override
    public boolean isExpired() {
        // Compares against the current clock on each call, so the same object can change from not
        // expired to expired while held. If createEndDate returns null, this throws
        // NullPointerException.
        return createEndDate().before(new Date());
    }

    /**
     * Gets the id of the event logo.
     *
     * @return the id of the event logo.
     */
    @Override
    public long getId() {
        return mId;
    }

    /**
     * Sets the id of the event logo.
     *
     * @param id the id of the event logo.
     */
    @Override
    public void setId(long id) {
        this.mId = id;
    }

    /**
     * Gets the distance away from the phone's current location to the event logo.
     *
     * @return the distance away from the phone's current location to the event logo.
     */
    @Override
    public Double getDistance() {
        // The field is a primitive double, so this boxes it and an unset distance reads as 0.0,
        // never null.
        return mDistance;
    }

    /**
     * Sets the the distance away from the phone's current location to the event logo.
     *
     * @param distance the distance away from the phone's current location to the event logo.
     */
    @Override
    public void setDistance(Double distance) {
        // Unboxing a null Double here throws NullPointerException. The same holds for setEvent_id,
        // setRadius, setLat and setLng.
        this.mDistance = distance;
    }

    /**
     * Gets the server-side id of the event logo.
     *
     * @return the server-side id of the event logo.
     */
    @Override
    public Long getEvent_id() {
        return mEventId;
    }

    /**
     * Sets the server-side id of the event logo.
     *
     * @param event_id the server-side id of the event logo.
     */
    @Override
    public void setEvent_id(Long event_id) {
        this.mEventId = event_id;
    }

    /**
     * Gets the notification text of the event logo.
     *
     * @return the notification text of the event logo.
     */
    @Override
    public String getNotification_text() {
        return mNotificationText;
    }

    /**
     * Sets the notification text of the event logo.
     *
     * @param notification_text the notification text of the event logo.
     */
    @Override
    public void setNotification_text(String notification_text) {
        this.mNotificationText = notification_text;
    }

    /**
     * Gets the notification title of the event logo.
     *
     * @return the notification title of the event logo.
     */
    @Override
    public String getNotification_title() {
        return mNotificationTitle;
    }

    /**
     * Sets the notification title of the event logo.
     *
     * @param notification_title the notification title of the event logo.
     */
    @Override
    public void setNotification_title(String notification_title) {
        this.mNotificationTitle = notification_title;
    }

    /**
     * Gets the last modified date of the event logo.
     *
     * @return the last modified date of the event logo.
     */
    @Override
    public String getLast_modified() {
        return mLastModified;
    }

    /**
     * Sets the last modified date of the event logo.
     *
     * @param last_modified the last modified date of the event logo.
     */
    @Override
    public void setLast_modified(String last_modified) {
        this.mLastModified = last_modified;
    }

    /**
     * Gets the radius away from the event where the event is considered found.
     *
     * @return the radius away from the event where the event is considered found.
     */
    @Override
    public Long getRadius() {
        return mRadius;
    }

    /**
     * Sets the radius away from the event where the event is considered found.
     *
     * @param radius the radius away from the event where the event is considered found.
     */
    @Override
    public void setRadius(Long radius) {
        this.mRadius = radius;
    }

    /**
     * Gets the date to start showing the event logo.
     *
     * @return the date to start showing the event logo.
     */
    @Override
    public String getStart_date() {
        return mStartDate;
    }

    /**
     * Sets the date to start showing the event logo.
     *
     * @param start_date the date to start showing the event logo.
     */
    @Override
    public void setStart_date(String start_date) {
        this.mStartDate = start_date;
    }

    /**
     * Gets the date when the event logo was created.
     *
     * @return the date when the event logo was created.
     */
    @Override
    public String getCreated_date() {
        return mCreatedDate;
    }

    /**
     * Sets the date when the event logo was created.
     *
     * @param created_date the date when the event logo was created.
     */
    @Override
    public void setCreated_date(String created_date) {
        this.mCreatedDate = created_date;
    }

    /**
     * Gets the latitude of the event logo.
     *
     * @return the latitude of the event logo.
     */
    @Override
    public Double getLat() {
        return mLat;
    }

    /**
     * Sets the latitude of the event logo.
     *
     * @param lat the latitude of the event logo.
     */
    @Override
    public void setLat(Double lat) {
        this.mLat = lat;
    }

    /**
     * Gets the longitude of the event logo.
     *
     * @return the longitude of the event logo.
     */
    @Override
    public Double getLng() {
        return mLng;
    }

    /**
     * Sets the longitude of the event logo.
     *
     * @param lng the longitude of the event logo.
     */
    @Override
    public void setLng(Double lng) {
        this.mLng = lng;
    }

    /**
     * Hashing uses only the local id, matching equals. Changing the id while the object sits in a
     * HashSet or HashMap leaves it stranded in the wrong bucket.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit local id into an int by XOR-ing its high and low halves, as
        // Long.hashCode does. For example, id 5 gives 31 * 1 + 5 = 36.
        result = prime * result + (int) (mId ^ (mId >>> 32));
        return result;
    }

    /**
     * Two events are equal only when they are the same class and have the same local id. Event_id,
     * dates and location are ignored.
     */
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
        final SpecialEvent other = (SpecialEvent) obj;
        if (getId() != other.getId()) {
            return false;
        }
        return true;
    }

    /**
     * Builds the notification but does not post it. Any exception during building is logged and
     * null is returned, so callers must handle null.
     */
    @Override
    public Notification createNotification(Context context) {
        Notification notification = null;
        try {
            final Intent notificationIntent = new Intent(context, SpecialEventActivity.class);
            notificationIntent.putExtra(SpecialEventActivity.KEY_SPECIAL_EVENT_ID, getId());
            // Giving each event its own data URI keeps the Intents distinct under filterEquals.
            // Without it, events would share one PendingIntent, since all use request code 0, and
            // tapping one notification could open another event.
            notificationIntent.setData(Uri.parse("canwe://SpecialEvent/" + getId()));
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
            // the "id" extra always reflects this call.
            final PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            notification = new NotificationCompat.Builder(context)
                    .setContentText(getNotification_text())
                    .setContentTitle(getNotification_title())
                    .setSmallIcon(R.drawable.ic_stat_notify)
                    .setVibrate(new long[]{0, 100})
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setLights(Color.BLUE, 1500, 1500)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentIntent(intent).getNotification();
        } catch (Exception e) {
            Logger.error("createNotification", e);
        }

        return notification;
    }
}
