/*
 * Holds a user profile parsed from JSON: names, email, text fields, a Recommendations object, a
 * list of Field entries, privacy and notification flags, a location string and date strings. The
 * JSON constructor reads keys leniently, and getLocationObj turns the stored location string into
 * an Android Location. Identity rests on the numeric id alone, since equals and hashCode ignore
 * every other field.
 */
package com.ixnovio.canwenetwork.model;

import android.location.Location;
import android.location.LocationManager;

import com.ixnovio.canwenetwork.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CurrentUser {
    private long mId;
    private String mFirstName;
    private String mLastName;
    private String mEmail;
    private String mImage;
    private String mTitle;
    private String mHeadline;
    private String mBlurb;
    private String mIndustry;
    /**
     * Starts empty so the JSON constructor can append to it; setFields replaces the list itself,
     * not its contents.
     */
    private ArrayList<Field> mFields = new ArrayList<Field>();
    private Recommendations mRecommendations;
    private String mSpecialties;
    private boolean mHidePhoto;
    private boolean mHideName;
    private boolean mAccountEnabled;
    private boolean mNotifyOnLaunch;
    private boolean mReceiveMessages;
    private String mLocation;
    private String mCreatedDate;
    private String mLastModifiedDate;

    public CurrentUser() {
	}

    /**
     * Uses opt getters, so a missing key yields a default instead of throwing: an empty string for
     * text, 0 for the id and false for the flags. The catch logs any exception and keeps every
     * field set before it.
     */
    public CurrentUser(JSONObject obj) {
        try {
            // A missing id reads as 0, and since equals compares only the id, every user parsed
            // without one equals every other such user.
            setId(obj.optLong("id"));
            setFirstName(obj.optString("first_name"));
            setLastName(obj.optString("last_name"));
            setEmail(obj.optString("email_address"));
            setImage(obj.optString("profile_image"));
            setTitle(obj.optString("title"));
            setHeadline(obj.optString("headline"));
            setBlurb(obj.optString("blurb"));
            setIndustry(obj.optString("industry"));

            // optJSONObject gives null when the key is absent or not an object, and that null is
            // passed to the Recommendations constructor as is.
            setRecommendations(new Recommendations(obj.optJSONObject("recommendations")));

            JSONArray fields = obj.optJSONArray("fields");
            if (fields != null) {
                for (int j = 0; j < fields.length(); j++) {
                    // A non-object element gives null; the Field constructor then logs the failure
                    // and keeps its defaults, so an empty Field is still added and the list keeps
                    // one entry per array element.
                    JSONObject json = fields.optJSONObject(j);
                    mFields.add(new Field(json));
                }
            }

            setSpecialties(obj.optString("specialties"));

            setHidePhoto(obj.optBoolean("hide_photo"));
            setHideName(obj.optBoolean("hide_name"));
            setAccountEnabled(obj.optBoolean("account_enabled"));
            setNotifyOnLaunch(obj.optBoolean("notify_on_launch"));
            setReceiveMessages(obj.optBoolean("receive_messages"));
            // Guarded with has so an absent location stays null rather than becoming an empty
            // string; getLocationObj relies on that null to skip parsing.
            if (obj.has("location")) {
                setLocation(obj.optString("location"));
            }
            setCreatedDate(obj.optString("created_date"));
            setLastModifiedDate(obj.optString("last_modified"));
        }  catch (Exception e) {
            Logger.error("CurrentUser", e);
        }
	}

    /**
     * Null names are formatted as the text null: a user built with the no-argument constructor
     * gives "null null", while one parsed from JSON without names gives a single space.
     */
    public String getFullName() {
        return String.format("%s %s", this.getFirstName(), this.getLastName());
    }

    /**
     * Expects longitude then latitude, separated by a comma: "-0.12,51.5" sets latitude 51.5 and
     * longitude -0.12. A string without a comma, or with a part that is not a number, throws and
     * is logged, and the Location is returned with whatever was set before the failure; extra
     * comma-separated parts are ignored.
     */
    public Location getLocationObj() {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);

        try {
            if (getLocation() != null) {
                String[] loc = getLocation().split(",");
                location.setLatitude(Double.parseDouble(loc[1]));
                location.setLongitude(Double.parseDouble(loc[0]));
            }
        } catch (Exception e) {
            Logger.error("getLocationObj", e);
        }

        return location;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        this.mFirstName = firstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        this.mLastName = lastName;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    public String getImage() {
        return mImage;
    }

    public void setImage(String image) {
        this.mImage = image;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getHeadline() {
        return mHeadline;
    }

    public void setHeadline(String headline) {
        this.mHeadline = headline;
    }

    public String getBlurb() {
        return mBlurb;
    }

    public void setBlurb(String blurb) {
        this.mBlurb = blurb;
    }

    public String getIndustry() {
        return mIndustry;
    }

    public void setIndustry(String industry) {
        this.mIndustry = industry;
    }

    public Recommendations getRecommendations() {
        return mRecommendations;
    }

    public void setRecommendations(Recommendations recommendations) {
        this.mRecommendations = recommendations;
    }

    public ArrayList<Field> getFields() {
        return mFields;
    }

    public void setFields(ArrayList<Field> fields) {
        this.mFields = fields;
    }

    public String getSpecialties() {
        return mSpecialties;
    }

    public void setSpecialties(String specialties) {
        this.mSpecialties = specialties;
    }

    public boolean getHidePhoto() {
        return mHidePhoto;
    }

    public void setHidePhoto(boolean hidePhoto) {
        this.mHidePhoto = hidePhoto;
    }

    public boolean getHideName() {
        return mHideName;
    }

    public void setHideName(boolean hideName) {
        this.mHideName = hideName;
    }

    public boolean getAccountEnabled() {
        return mAccountEnabled;
    }

    public void setAccountEnabled(boolean accountEnabled) {
        this.mAccountEnabled = accountEnabled;
    }

    public boolean getNotifyOnLaunch() {
        return mNotifyOnLaunch;
    }

    public void setNotifyOnLaunch(boolean notifyOnLaunch) {
        this.mNotifyOnLaunch = notifyOnLaunch;
    }

    public boolean getReceiveMessages() {
        return mReceiveMessages;
    }

    public void setReceiveMessages(boolean receiveMessages) {
        this.mReceiveMessages = receiveMessages;
    }

    public String getLocation() {
        return mLocation;
    }

    public void setLocation(String location) {
        this.mLocation = location;
    }

    public String getCreatedDate() {
        return mCreatedDate;
    }

    public void setCreatedDate(String createdDate) {
        this.mCreatedDate = createdDate;
    }

    public String getLastModifiedDate() {
        return mLastModifiedDate;
    }

    public void setLastModifiedDate(String lastModifiedDate) {
        this.mLastModifiedDate = lastModifiedDate;
    }

    // ---------------- Required Model Overriding Methods

    @Override
    public int hashCode() {
        // Mixes the high and low 32 bits of the id into one int, matching equals, which also
        // compares only the id; for id 1 the result is 31 * 1 + 1 = 32.
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (mId ^ (mId >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison means an instance of a subclass never equals a CurrentUser, even
        // with the same id.
        if (getClass() != obj.getClass())
            return false;
        CurrentUser other = (CurrentUser) obj;
        if (mId != other.mId)
            return false;
        return true;
    }

}
