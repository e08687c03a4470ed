package com.ixnovio.canwenetwork.model;

import java.util.Date;

/**
 * Where and when the current user viewed a match. A plain bean, so it travels with its User
 * through flexjson (intent extras and the users database).
 */
public class MatchData {
    /**
     * Defaults are 0 and null. UsersDBHelper stores a user whose MatchData has no mMatchDate as no
     * match at all.
     */
    private float mAccuracy;
    private double mLat;
    private double mLng;
    private String mCity;
    private String mState;
    private Date mMatchDate;

    /**
     * flexjson needs this no-argument constructor to rebuild the object.
     */
    public MatchData() {
    }

    public float getAccuracy() {
        return mAccuracy;
    }

    public void setAccuracy(float accuracy) {
        this.mAccuracy = accuracy;
    }

    public double getLat() {
        return mLat;
    }

    public void setLat(double lat) {
        this.mLat = lat;
    }

    public double getLng() {
        return mLng;
    }

    public void setLng(double lng) {
        this.mLng = lng;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        this.mCity = city;
    }

    public String getState() {
        return mState;
    }

    public void setState(String state) {
        this.mState = state;
    }

    public Date getMatchDate() {
        return mMatchDate;
    }

    public void setMatchDate(Date matchDate) {
        // The Date is kept by reference, so changing it afterwards changes this match's date.
        this.mMatchDate = matchDate;
    }
}
