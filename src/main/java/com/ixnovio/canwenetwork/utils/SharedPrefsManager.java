/*
 * Stores app state in the private "CanWeNetwork" preferences file through one editor that the
 * constructor creates. It covers the current user, special events and thread summaries as flexjson
 * JSON, the last location sent, invited ids as one comma-joined string, and also a cookie,
 * channels and flags. Getters return defaults when a key is absent, and most of them catch
 * exceptions, log them and fall back to a default or null. Some saves commit synchronously and
 * others apply asynchronously. If the constructor fails, both fields stay null and the later calls
 * throw or log.
 */
package com.ixnovio.canwenetwork.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import com.ixnovio.canwenetwork.model.CurrentUser;
import com.ixnovio.canwenetwork.model.Field;
import com.ixnovio.canwenetwork.model.ISpecialEvent;
import com.ixnovio.canwenetwork.model.IThreadSummary;
import com.ixnovio.canwenetwork.model.Recommendations;
import com.ixnovio.insights.Insights;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class SharedPrefsManager {

    private static final String KEY_EVENTS_SEEN = "EventsSeen";
	private static final String KEY_CURRENT_USER = "CurrentUser";
	private static final String KEY_FIRST_MATCHES_REQUEST = "FirstMatchesRequest";
	private final static String KEY_LAST_LOCATION_LAT = "lat";
	private final static String KEY_LAST_LOCATION_LNG = "lng";
	private final static String KEY_LAST_LOCATION_TIME = "time";
	private static final String KEY_INVITED_LI_USERS = "invited_li_users";
	private static final String KEY_COOKIE = "Cookie";
    private static final String KEY_SPECIAL_EVENTS = "SpecialEvents";
    private static final String KEY_CHANNELS = "Channels";
    private static final String KEY_THREAD_SUMMARIES = "Threads";
    private static final String KEY_REGISTERED_GCM = "GCM";
    private final static String SHARED_PREFS_STORE = "CanWeNetwork";
	private static final String DELIMITER = ",";

	/**
	 * One editor is created in the constructor and reused: every save puts values and then commits
	 * or applies through it.
	 */
	private SharedPreferences mPrefs;
	private SharedPreferences.Editor mEditor;

	public SharedPrefsManager(Context context) {

		try {
			mPrefs = context.getApplicationContext().getSharedPreferences(
					SHARED_PREFS_STORE, Context.MODE_PRIVATE);
			mEditor = mPrefs.edit();
		} catch (Exception e) {
			Logger.error("SharedPrefsManager", e);
		}
	}

	public void saveCurrentUser(CurrentUser user) {

		try {
			JSONSerializer serializer = new JSONSerializer();

			// deepSerialize follows nested collections, and flexjson records each object's class
			// so that the deserializers below can rebuild the concrete types.
			String strUser = serializer.deepSerialize(user);

			mEditor.putString(KEY_CURRENT_USER, strUser);

			mEditor.commit();
		} catch (Exception e) {
			Logger.error("saveCurrentUser", e);
		}
	}

	public CurrentUser getCurrentUser() {

		CurrentUser currentUser = null;

		try {
			if (mPrefs.contains(KEY_CURRENT_USER)) {

				// The paths bind concrete types: the recommendations property becomes
				// Recommendations, and the elements of the fields collection become Field.
				JSONDeserializer<CurrentUser> deserializer = new JSONDeserializer<CurrentUser>()
						.use("recommendations", Recommendations.class).use(
								"fields.values", Field.class);

				currentUser = deserializer.deserialize(mPrefs.getString(
						KEY_CURRENT_USER, ""));

                // Each successful read also tags the analytics session with the user id; if the
                // deserializer yields null, this dereference throws, the exception is logged and
                // null is returned.
                Insights.addSessionParams(new String[] {"user_id"}, new String[] {""+currentUser.getId()});
			}
		} catch (Exception e) {
			Logger.error("getCurrentUser", e);
		}

		return currentUser;
	}

	// Holds a boolean value to determine if this is the first request for new
	// matches
	// after the user has been created
	public void saveFirstMatchesRequest() {

		try {
			// Writes false. The getter defaults to true, so it reads true until this is first
			// called and false afterwards, until clear().
			mEditor.putBoolean(KEY_FIRST_MATCHES_REQUEST, false);
			
			mEditor.commit();
		} catch (Exception e) {
			Logger.error("saveFirstMatchesRequest", e);
		}

	}

	public boolean getIsFirstMatchesRequest() {

		boolean firstMatchesRequest = false;

		try {
			firstMatchesRequest = mPrefs.getBoolean(KEY_FIRST_MATCHES_REQUEST,
					true);
		} catch (Exception e) {
			Logger.error("getIsFirstMatchesRequest", e);
		}

		return firstMatchesRequest;
	}

	public void saveLastLocationSentToServer(Location l) {

		try {
			// Stored as floats, and the saved time is the current time, not the Location's own
			// time.
			mEditor.putFloat(KEY_LAST_LOCATION_LAT, (float) l.getLatitude());
			mEditor.putFloat(KEY_LAST_LOCATION_LNG, (float) l.getLongitude());
			mEditor.putString(KEY_LAST_LOCATION_TIME, DateUtil
					.formatServerDate(new Date()));
			mEditor.commit();
		} catch (Exception e) {
			Logger.error("saveLastLocationSentToServer", e);
		}
	}

	public Location getLastLocationSentToServer() {
		Location l = null;

		try {
			// Only the latitude key is checked, and the point is rebuilt under the network
			// provider name whatever provider the saved location had.
			if (mPrefs.contains(KEY_LAST_LOCATION_LAT)) {
				l = new Location(LocationManager.NETWORK_PROVIDER);
				l.setLatitude(mPrefs.getFloat(KEY_LAST_LOCATION_LAT, -1));
				l.setLongitude(mPrefs.getFloat(KEY_LAST_LOCATION_LNG, -1));
				l.setTime(DateUtil.parseServerDate(
						mPrefs.getString(KEY_LAST_LOCATION_TIME, ""))
						.getTime());
			}
		} catch (Exception e) {
			Logger.error("getLastLocationSentToServer", e);
		}
		return l;
	}

	public void addInvitedUser(String liID) {
		// Appends without a duplicate check and without a try, and the stored string always ends
		// with the delimiter: saving "a" then "b" gives "a,b,".
		String users = mPrefs.getString(KEY_INVITED_LI_USERS, "");
		users += liID + DELIMITER;
		mEditor.putString(KEY_INVITED_LI_USERS, users);
		mEditor.commit();
	}

	public void addInvitedUsers(ArrayList<String> liIDs) {

		// split drops trailing empty strings, so "a,b," gives [a, b] and an empty store gives
		// [""].
		String[] currStoredUsers = mPrefs.getString(KEY_INVITED_LI_USERS, "")
				.split(DELIMITER);
		List<String> currStored = Arrays.asList(currStoredUsers);

		StringBuilder builder = new StringBuilder(mPrefs.getString(
				KEY_INVITED_LI_USERS, ""));

		// iterate through the list and make sure
		// they haven't already gotten an invite
		for (String liID : liIDs) {

			// Only ids already stored are skipped, and an id repeated inside liIDs is appended
			// twice. Example: stored "a," and input [a, b] gives "a,b,".
			if (!currStored.contains(liID)) {
				builder.append(liID);
				builder.append(DELIMITER);
			}
		}
		mEditor.putString(KEY_INVITED_LI_USERS, builder.toString());
		mEditor.commit();
	}

	/**
	 * @return the ids of all users invited so far
	 */
	public List<String> getAllInvitedLIUsers() {
		String[] userInvites = mPrefs.getString(KEY_INVITED_LI_USERS, "")
				.split(DELIMITER);
		// An empty store gives one empty string, which is no one. Otherwise returns a fixed-size
		// list; adding to or removing from it throws.
		return userInvites[0].length() == 0 ? new ArrayList<String>() : Arrays.asList(userInvites);
	}

    public void saveEventsSeen(JSONObject obj) {
        mEditor.putString(KEY_EVENTS_SEEN, obj.toString());
        mEditor.commit();
    }

    public JSONObject getEventsSeen() {

        JSONObject events = new JSONObject();

        try {
            // An absent key parses "{}" into an empty object; unreadable JSON is logged and the
            // empty object created above is returned.
            events = new JSONObject(mPrefs.getString(KEY_EVENTS_SEEN, "{}"));
        } catch (Exception e) {
            Logger.error("", e);
        }

        return events;
    }

    public void saveCookie(String cookie) {

        mEditor.putString(KEY_COOKIE, cookie.toString());
        mEditor.commit();
    }

    public String getCookie() {
        return mPrefs.getString(KEY_COOKIE, "");
    }

    public void saveSpecialEvents(ArrayList<ISpecialEvent> events) {
        mEditor.putString(KEY_SPECIAL_EVENTS, new JSONSerializer().deepSerialize(events));
        // apply writes to disk asynchronously, unlike commit, which writes before returning.
        mEditor.apply();
    }

    public ArrayList<ISpecialEvent> getSpecialEvents() {

        ArrayList<ISpecialEvent> events = new ArrayList<ISpecialEvent>();

        try {
            // use(null, ArrayList.class) binds the root to ArrayList; the element types come from
            // the class names flexjson stored when saving.
            events = new JSONDeserializer<ArrayList<ISpecialEvent>>()
                    .use(null, ArrayList.class)
                    .deserialize(mPrefs.getString(KEY_SPECIAL_EVENTS, "[]"));
        } catch (Exception e) {
            Logger.error("", e);
        }

        return events;
    }

    public void saveChannels(String channels) {

        mEditor.putString(KEY_CHANNELS, channels.toString());
        mEditor.apply();
    }

    public String getChannels() {
        return mPrefs.getString(KEY_CHANNELS, "");
    }

    public void saveThreadSummaries(ArrayList<IThreadSummary> summaries) {
        mEditor.putString(KEY_THREAD_SUMMARIES, new JSONSerializer().deepSerialize(summaries));
        mEditor.apply();
    }

    /**
     * Nothing is caught here, so unreadable stored JSON throws to the caller; an absent key gives
     * an empty list.
     */
    public ArrayList<IThreadSummary> getThreadSummaries() {

        return new JSONDeserializer<ArrayList<IThreadSummary>>()
                .deserialize(this.mPrefs.getString(KEY_THREAD_SUMMARIES, "[]"));
    }

    public void setGCMRegistered() {
        mEditor.putBoolean(KEY_REGISTERED_GCM, true);
        mEditor.apply();
    }

    /**
     * False until setGCMRegistered has run, and false again after clear().
     */
    public boolean getGCMRegistered() {
        return mPrefs.getBoolean(KEY_REGISTERED_GCM, false);
    }


	/**
	 * Removes every key in the store, including the current user and the cookie, and commits
	 * synchronously.
	 */
	public void clear() {
		mEditor.clear();
        mEditor.commit();
	}
}
