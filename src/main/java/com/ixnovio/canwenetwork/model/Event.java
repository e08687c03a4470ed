/*
 * Holds an event's title, description, place, dates, attendance and a distance, and formats that
 * distance in miles or kilometers by the device's locale. Each snake_case setter writes the same
 * field as its camelCase twin, so either name sets the value; dates stay as unparsed strings.
 */
package com.ixnovio.canwenetwork.model;

import java.util.Locale;

public class Event {
	private long mId;
    private String mTitle;
    private String mDescription;
    /**
     * Distance in meters, as the unit conversions below assume.
     */
    private double mDistance;
	private double mLat;
	private double mLng;
	private String mStartDate;
	private String mEndDate;
	private String mSubTitle;
	private String mImage;
	private String mAddress;
	private String mTimeLabel;
	private int mNumAttendees;
	private boolean mIsGoing;
	private String mCreatedDate;
    private String mLastModified;

	public void setId(long id) {
        mId = id;
    }

    public long getId() {
        return mId;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDistance(double distance) {
        mDistance = distance;
    }

    public double getDistance() {
        return mDistance;
    }

    /**
     * Chooses units from the default locale's three-letter country code, not from where the event
     * is: only USA and GBR get miles, and every other code gets kilometers.
     */
    public String getDistanceInLocalUnits() {
        String country =  Locale.getDefault().getISO3Country();
        if("USA".equals(country) || "GBR".equals(country))
            return getDistanceInMiles();
        else
            return getDistanceInKm();
    }

    private String getDistanceInMiles() {
        // 0.000621371 miles per meter, so 1609.34 becomes "1.00 mi"; String.format uses the
        // default locale, which can print a comma as the decimal mark.
        double miles = getDistance() * 0.000621371;
        return String.format("%.2f mi", miles);
    }

    private String getDistanceInKm() {
        // Meters to kilometers: 2500 becomes "2.50 km".
        double km = getDistance() / 1000;
        return String.format("%.2f km", km);

    }

    public void setLat(double lat) {
        mLat = lat;
    }

    public double getLat() {
        return mLat;
    }

    public void setLng(double lng) {
        mLng = lng;
    }

    public double getLng() {
        return mLng;
    }

    /**
     * Writes the same field as setStartDate; the other snake_case setters below pair with their
     * camelCase setters in the same way.
     */
    public void setStart_date(String start_date) {
        mStartDate = start_date;
    }

    public void setStartDate(String start_date) {
        mStartDate = start_date;
    }

    public String getStartDate() {
        return mStartDate;
    }

    public void setEnd_date(String end_date) {
	
        mEndDate = end_date;
    }

    public void setEndDate(String end_date) {
	
        mEndDate = end_date;
    }

    public String getEndDate() {
	
        return mEndDate;
    }

    public void setSub_title(String sub_title) {
        mSubTitle = sub_title;
    }

    public void setSubTitle(String sub_title) {
        mSubTitle = sub_title;
    }

    public String getSubTitle() {
        return mSubTitle;
    }

    public void setImage(String image) {
        mImage = image;
    }

    public String getImage() {
        return mImage;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setTime_label(String time_label) {
        mTimeLabel = time_label;
    }

    public void setTimeLabel(String time_label) {
        mTimeLabel = time_label;
    }

    public String getTimeLabel() {
        return mTimeLabel;
    }

    public void setNum_attendees(int num_attendees) {
        mNumAttendees = num_attendees;
    }

    public void setNumAttendees(int num_attendees) {
        mNumAttendees = num_attendees;
    }

    public int getNumAttendees() {
        return mNumAttendees;
    }

    /**
     * The going flag has no snake_case twin, so only setGoing writes it.
     */
    public void setGoing(boolean going) {
        mIsGoing = going;
    }

    public boolean getGoing() {
        return mIsGoing;
    }

    public void setLast_modified(String last_modified) {
        mLastModified = last_modified;
    }

    public void setLastModified(String last_modified) {
        mLastModified = last_modified;
    }

    public String getLastModified() {
        return mLastModified;
    }

    public void setCreated_date(String created_date) { mCreatedDate = created_date; }

    public void setCreatedDate(String created_date) { mCreatedDate = created_date; }

    public String getCreatedDate() { return mCreatedDate; }
}
