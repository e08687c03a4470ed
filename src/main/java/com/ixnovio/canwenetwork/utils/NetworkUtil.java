/*
 * Holds the backend base URI, the endpoint strings built on it and the HTTP client timeouts.
 * SERVER_URL is fixed when the class loads, and each endpoint constant is that URI's string form
 * joined with a path. The base can therefore only be changed by setting cws.server before this
 * class is first used.
 */
package com.ixnovio.canwenetwork.utils;

import android.net.Uri;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Store all of the network stuff we need.
 */
public class NetworkUtil {

    /**
     * These flags do not change SERVER_URL, which points to PROD_URL unless the system property
     * cws.server names another base.
     */
    public static final boolean IS_DEV = false;
    public static final boolean IS_STAGING = false;
    private static final Uri DEV_URL = Uri.parse("https://api-dev.backend.example/v2");
    private static final Uri DEMO_URL = Uri.parse("https://api-demo.backend.example/v2");
    private static final Uri PROD_URL = Uri.parse("https://api-prod.backend.example/v2");
    private static final Uri STAGING_URL = Uri.parse("https://api-staging.backend.example/v2");
    /**
     * The property is read twice, and any non-null value is parsed as the base.
     */
    public static final Uri SERVER_URL = null == System.getProperty("cws.server") ? PROD_URL
            : Uri.parse(System.getProperty("cws.server"));

    /**
     * Trailing slashes differ between constants and are part of each string; with no property this
     * is PROD_URL followed by /channels/.
     */
    public static final String CHANNELS_URL = SERVER_URL + "/channels/";
    public static final String CONNECTIONS_URL = SERVER_URL + "/connections/";
    public static final String DEVICES_URL = SERVER_URL + "/devices/";
    public static final String ERROR_URL = SERVER_URL + "/ops/error/";
    public static final String EVENT_URL = SERVER_URL + "/event/";
    public static final String EVENTS_URL = SERVER_URL + "/events/";
    public static final String FEEDBACK_URL = SERVER_URL + "/feedback/";
    public static final String HIDE_URL = SERVER_URL + "/hiddenuser/";
    public static final String LI_CONNECT_URL = SERVER_URL + "/social/invite/linkedin/";
    public static final String LI_MESSAGES_URL = SERVER_URL + "/social/message/linkedin/";
    public static final String LI_INVITE_ALL_URL = SERVER_URL + "/social/message/linkedin/all";
    public static final String LOGIN_BLURB_URL = SERVER_URL + "/loginblurbs/";
    public static final String LOGOUT_URL = SERVER_URL + "/logout/";
    public static final String MATCHES_URL = SERVER_URL + "/matches";
    public static final String MATCHES_SEEN_URL = SERVER_URL + "/matches/seen/";
    public static final String MESSAGE_TYPES_URL = SERVER_URL + "/messagetypes";
    public static final String MESSAGES_URL = SERVER_URL + "/messages/";
    public static final String MY_EVENTS_URL = SERVER_URL + "/user/events/";
    /**
     * Built on MATCHES_URL, so it is the matches path followed by /next.
     */
    public static final String NEXT_MATCHES_URL = MATCHES_URL + "/next";
    public static final String NETWORKS_URL = SERVER_URL + "/networks";
    public static final String PROFILE_URL = SERVER_URL + "/profile/";
    public static final String REGISTER_LINKEDIN_URL = SERVER_URL + "/social/register/linkedin";
    public static final String SHARE_URL = SERVER_URL + "/social/post";
    public static final String SKILLS_URL = SERVER_URL + "/skills";
    public static final String SOCIAL_CALLBACK = SERVER_URL + "/social/callback";
    /**
     * Contains %s, to be filled in with String.format.
     */
    public static final String SPECIAL_EVENT_URL = SERVER_URL + "/specialevent/%s";
    public static final String THREAD_SUMMARY_URL = SERVER_URL + "/threads/";
    public static final String USER_URL = SERVER_URL + "/user/";
    public static final String USERS_URL = SERVER_URL + "/users/";
    /**
     * Contains %s for the user part of the path, to be filled in with String.format.
     */
    public static final String USER_MESSAGES_URL = SERVER_URL + "/user/%s/messages";
    public static final String REFETCH_USER_URL = SERVER_URL + "/user/refetch";

    public static final String COPY_URL = SERVER_URL + "/copy";

    /**
     * Returns a new parameter set on each call, with a 15-second connect timeout and a 15-second
     * socket read timeout, both given in milliseconds.
     */
    public static HttpParams getHttpParams() {

        final HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 15 * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, 15 * 1000);
        return httpParams;
    }

}
