/*
 * Declares accessors for a special event tied to an event id, a point and radius, start and end
 * date strings, icon, splash and content URLs, a label and notification text. It also declares
 * operations that build an Android Notification, report expiry and produce an end Date.
 */
package com.ixnovio.canwenetwork.model;

import android.app.Notification;
import android.content.Context;

import java.util.Date;

public interface ISpecialEvent {
	public void setId(long id);
	public long getId();
	public void setEvent_id(Long event_id);
	public Long getEvent_id();
	/**
	 * Coordinates, radius, event id and distance are boxed types, so implementations may hold null
	 * for any of them, while getId returns a primitive.
	 */
	public void setLat(Double lat);
	public Double getLat();
	public void setLng(Double lng);
	public Double getLng();
	public void setRadius(Long radius);
	public Long getRadius();
	public void setCreated_date(String created_date);
	public String getCreated_date();
	public void setLast_modified(String last_modified);
	public String getLast_modified();
	public void setIsNew(boolean isNew);
	public boolean getIsNew();
	public void setIcon_url(String icon_url);
	public String getIcon_url();
	public void setSplash_url(String splash_url) ;
	public String getSplash_url();
	public void setContent_url(String content_url);
	public String getContent_url();
	public void setLabel(String label);
	public String getLabel();
	public void setNotification_title(String title);
	public String getNotification_title();
	public void setNotification_text(String text);
	public String getNotification_text();
	public void setStart_date(String start_date);
	public String getStart_date();
	public void setEnd_date(String end_date);
	public String getEnd_date();
	public void setDistance(Double distance);
	public Double getDistance();
	/**
	 * Builds an Android notification from the notification title and text.
	 */
	public Notification createNotification(Context ctx);
	public boolean isExpired();
	public Date createEndDate();
}
