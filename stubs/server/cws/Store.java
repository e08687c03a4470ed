package cws;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The CWS stand-in's data: everything loaded from seed.json, changed in memory by the calls,
 * and loaded anew by reset().
 */
public class Store {

    private static final String SEED = "seed.json";

    private JSONObject mData;
    private final Map<String, Long> mSessions = new HashMap<String, Long>();
    private long mNextId;

    public Store() {
        reset();
    }

    public synchronized void reset() {
        try {
            InputStream in = Store.class.getResourceAsStream(SEED);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            mData = new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + SEED, e);
        }
        mSessions.clear();
        mNextId = 100000;
    }

    /** The top-level object of the seed, as changed so far. */
    public JSONObject data() {
        return mData;
    }

    /** The seed's array under this key, made empty when there is none. */
    public JSONArray array(String key) {
        JSONArray array = mData.optJSONArray(key);
        if (null == array) {
            array = new JSONArray();
            put(mData, key, array);
        }
        return array;
    }

    /** The seed's object under this key, made empty when there is none. */
    public JSONObject object(String key) {
        JSONObject object = mData.optJSONObject(key);
        if (null == object) {
            object = new JSONObject();
            put(mData, key, object);
        }
        return object;
    }

    /** The element of the array under this key whose "id" is this id, or null. */
    public JSONObject find(String key, long id) {
        JSONArray array = array(key);
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (null != item && item.optLong("id") == id) {
                return item;
            }
        }
        return null;
    }

    public JSONObject member(long id) {
        return find("members", id);
    }

    /** The id of the member that the LinkedIn sign-in stand-in signs in unless told another. */
    public long defaultMemberId() {
        return mData.optLong("me");
    }

    /** A new id, unique within this store. */
    public synchronized long nextId() {
        return ++mNextId;
    }

    public synchronized String openSession(long memberId) {
        String token = UUID.randomUUID().toString();
        mSessions.put(token, memberId);
        return token;
    }

    public synchronized void endSession(String token) {
        mSessions.remove(token);
    }

    /** The member signed in with this session token, or null. */
    public synchronized JSONObject memberForSession(String token) {
        Long id = null == token ? null : mSessions.get(token);
        return null == id ? null : member(id);
    }

    /** A date in the CWS API's format. */
    public static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** Reads a date in the CWS API's format; 0 when it cannot be read. */
    public static long parseDate(String date) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(date).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /** {latitude, longitude} of a member's "location" ("longitude,latitude"), or null. */
    public static double[] latLng(JSONObject member) {
        String location = member.optString("location", "");
        String[] parts = location.split(",");
        if (parts.length != 2) {
            return null;
        }
        return new double[] {Double.parseDouble(parts[1].trim()), Double.parseDouble(parts[0].trim())};
    }

    /** Great-circle distance in metres. */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Distance in metres from {latitude, longitude} to a member who has a location. */
    public static double distance(JSONObject member, double[] from) {
        double[] at = latLng(member);
        return distance(from[0], from[1], at[0], at[1]);
    }

    /** A copy of a JSON object, so an answer never hands out the store's own object. */
    public static JSONObject copy(JSONObject object) {
        try {
            return new JSONObject(object.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
