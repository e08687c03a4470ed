/*
 * Extends the current-user profile with the matching data the server sends about another person:
 * attributes, common traits, rating, distance, shared events, LinkedIn and messaging flags and a
 * last-seen label. The JSON constructor lets the superclass parse first, then fills this class's
 * fields inside one try block, so an exception is logged and the remaining fields keep their
 * initial values. Distance is kept as one number and formatted for display in miles or kilometres
 * depending on the device locale. Snake-case setters forward to or share fields with the
 * camel-case ones, so either naming writes the same value.
 */
package com.ixnovio.canwenetwork.model;

import com.ixnovio.canwenetwork.utils.Logger;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class User extends CurrentUser
{

    /* Server JSON keys */
    private static final String KEY_ATTRIBUTES = "attributes";
    private static final String KEY_COMMON_EVENTS = "common_events";
    private static final String KEY_COMMON_EVENT_HEADLINE = "headline";
    private static final String KEY_COMMON_EVENT_IDS = "ids";
    private static final String KEY_RATING = "overall_rating";
    private static final String KEY_TRAITS = "common_traits";
    private static final String KEY_MATCH_ASSESSMENT = "match_assesment";
    private static final String KEY_DISTANCE = "distance";
    private static final String KEY_LI_CONNECTION = "connected_on_linkedin";
    private static final String KEY_HAVE_MESSAGED = "has_messaged";
    private static final String KEY_EVENT_ID = "event_id";
    private static final String KEY_LAST_SEEN = "last_seen_text";
    private static final String KEY_CONNECTION_PENDING = "pending_li_connection";

    private ArrayList<Attribute> mAttributes = new ArrayList<Attribute>();
    private ArrayList<Commonalities> mCommonTraits = new ArrayList<Commonalities>();
    private double mOverallRating;
    private String mMatchAssessment;
    private MatchData mMatchData;
    private Double mDistance = 0.0;
    private String mCompany;
    private Boolean mIsLinkedInConnected = false;
    private String mCommonEventsHeadline;
    private String mCommonEvents;
    private Boolean mHaveMessaged;
    private Long mEventId;
    private Boolean mConnectionPending = false;
    private String mLastSeen = "";
    private String mConversation = "";

    public User() {}

    public User( JSONObject json )
    {
        // CurrentUser receives the same JSON before any field of this class is read from it.
        super( json );

        try
        {
            // The lists start empty and only grow here; an absent array leaves them empty.
            JSONArray jAttributes = json.optJSONArray( KEY_ATTRIBUTES );
            if( jAttributes != null )
            {
                for( int i=0; i< jAttributes.length(); i++ )
                {
                    mAttributes.add( new Attribute(jAttributes.optJSONObject(i) ) );
                }
            }

            JSONArray jTraits = json.optJSONArray(KEY_TRAITS);
            if( jTraits != null )
            {
                for( int i=0; i<jTraits.length(); i++ )
                {
                    mCommonTraits.add(new Commonalities(jTraits.optJSONObject(i)));
                }
            }

            // optDouble yields NaN for a missing key, so rating and distance become NaN, not 0,
            // when the server omits them.
            this.setOverallRating(json.optDouble(KEY_RATING));
            this.setMatchAssessment(json.optString(KEY_MATCH_ASSESSMENT));
            this.setDistance(json.optDouble(KEY_DISTANCE));
            this.setConnectedOnLI(json.optBoolean(KEY_LI_CONNECTION));

            JSONObject jEvents = json.optJSONObject(KEY_COMMON_EVENTS);
            // Headline and event ids are set only when common_events is an object; otherwise both
            // stay null.
            if( jEvents != null )
            {
                this.setCommonEventsHeadline(jEvents.optString(KEY_COMMON_EVENT_HEADLINE));
                this.setCommonEvents(jEvents.optString(KEY_COMMON_EVENT_IDS));
            }

            this.setHaveMessaged(json.optBoolean(KEY_HAVE_MESSAGED));
            // optLong gives 0 for a missing key, so after JSON parsing the event id is 0, not
            // null; null appears only with the no-argument constructor.
            this.setEvent_id(json.optLong(KEY_EVENT_ID));
            this.setLastSeen(json.optString(KEY_LAST_SEEN));
            this.setPending_li_connection(json.optBoolean(KEY_CONNECTION_PENDING));
        }
        catch ( Exception e )
        {
            Logger.error( "User", e );
        }
    }

    public String getDistanceInLocalUnits()
    {
        // Any country other than these two codes, including an empty one, uses kilometres.
        String iso3Country = Locale.getDefault().getISO3Country();

        // USA & GBR use MILES
        return "USA".equals(iso3Country) || "GBR".equals(iso3Country) ? getDistanceInMiles() : getDistanceInKm();
    }

    private String getDistanceInMiles()
    {
        // Treats distance as metres and truncates: 5000 gives 3.1, so "3 M"; 1200 gives 0.75, so
        // "< 1 M"; a NaN distance casts to 0 and also shows "< 1 M".
        Integer dist = (int) ( this.getDistance() * 0.000621371192237334 );

        return dist < 1 ? "< 1 M" : String.format( "%d M", dist );
    }

    private String getDistanceInKm()
    {
        // Whole kilometres by truncation: 2500 gives "2 KM", 1999 gives "1 KM", 999 gives "< 1
        // KM"; a NaN distance fails the comparison and prints "0 KM".
        return this.getDistance() < 1000 ? "< 1 KM" : String.format( "%d KM", (int) (this.getDistance() / 1000) );
    }

    /**
     * Delegates to CurrentUser, so none of the fields declared here take part in hashing or
     * equality.
     */
    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    public void setAttributes( ArrayList<Attribute> attributes ) { mAttributes = attributes; }
    public ArrayList<Attribute> getAttributes()                  { return mAttributes; }

    public void setCommonTraits( ArrayList<Commonalities> commonTraits ) { mCommonTraits = commonTraits; }
    public ArrayList<Commonalities> getCommonTraits()                  { return mCommonTraits; }

    public void setOverallRating( double rating ) { mOverallRating = rating; }
    public double getOverallRating()              { return mOverallRating; }

    public void setMatchAssessment( String assessment ) { mMatchAssessment = assessment; }
    public String getMatchAssessment()                  { return mMatchAssessment; }

    /**
     * Match data, company and conversation are never read from JSON; they change only through
     * their setters.
     */
    public void setMatchData( MatchData match_data ) { mMatchData = match_data; }
    public MatchData getMatchData() { return mMatchData; }

    public void setDistance( double distance ) { mDistance = distance; }
    public double getDistance()                       { return mDistance; }

    public void setConnectedOnLI( Boolean value ) { mIsLinkedInConnected = value; }
    public Boolean getConnectedOnLI()             { return mIsLinkedInConnected; }

    public void setCompany( String company ) { mCompany = company; }
    public String getCompany()               { return mCompany; }

    /**
     * These forward to the camel-case setters, so a value set through either name lands in the
     * same field.
     */
    public void setFirst_name( String value ) { this.setFirstName(value); }
    public void setLast_name( String value ) { this.setLastName(value); }
    public void setOverall_rating( double value ) { this.setOverallRating(value); }
    public void setProfile_image( String value ) { this.setImage(value); }

    public void setCommonEventsHeadline( String value ) { this.mCommonEventsHeadline = value; }
    public String getCommonEventsHeadline() { return this.mCommonEventsHeadline; }
    public void setCommonEvents( String value ) { this.mCommonEvents = value; }
    public String getCommonEvents() { return this.mCommonEvents; }

    public void setHaveMessaged( Boolean value ) { this.mHaveMessaged = value; }
    public Boolean getHaveMessaged() { return this.mHaveMessaged; }

    public void setEvent_id( Long value ) { this.mEventId = value; }
    public Long getEvent_id() {return this.mEventId;}

    public void setLastSeen(String value) { this.mLastSeen = value; }
    public void setLast_seen_text(String value) { this.mLastSeen = value; }

    public String getLastSeen() { return this.mLastSeen; }

    public void setConversation(String value) { this.mConversation = value; }
    public String getConversation() { return this.mConversation; }

    public void setPending_li_connection( Boolean value ) { this.mConnectionPending = value; }
    public void setPendingLIConnection( Boolean value ) { this.mConnectionPending = value; }
    public Boolean getPendingLIConnection() { return this.mConnectionPending; }
}
