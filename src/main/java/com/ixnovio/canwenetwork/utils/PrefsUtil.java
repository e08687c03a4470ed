package com.ixnovio.canwenetwork.utils;

public class PrefsUtil {
    
    /**
     * Name of the SharedPreferences file these keys belong to.
     */
    public static final String PREFS = "prefs";

    public static final String RUN_ONCE = "run_once";
    public static final String COOKIE_NAME = "cookie_name";
    public static final String COOKIE_VALUE = "cookie_value";
    public static final String COOKIE_DOMAIN = "cookie_domain";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";

    /** Keys for the times of the last location fix and the last message fetch */
    public static String LAST_UPDATE_TIME = "last_geo_fix";
    public static String LAST_MSG_UPDATE_TIME = "last_msg_time";

    /** Key for whether location changes are followed */
    public static final String FOLLOW_LOCATION_CHANGES = "follow_changes";

}
