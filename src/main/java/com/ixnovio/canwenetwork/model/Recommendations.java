/*
 * Parses a JSON object's values array into a list of Recommendation objects along with an integer
 * visibility setting, and offers indexed and whole-list access to the result.
 */
package com.ixnovio.canwenetwork.model;

import com.ixnovio.canwenetwork.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Recommendations
{
    private ArrayList<Recommendation>   mRecommendations = new ArrayList<Recommendation>();
    private int                         mVisibility;

    public Recommendations() {}

    public Recommendations( JSONObject jRecommendations )
    {
        // A null source leaves an empty list and visibility 0.
        if( jRecommendations == null ) return;

        try
        {
            // A missing or non-array values key skips the list, but visibility is still read;
            // optInt gives 0 when absent.
            JSONArray jValues = jRecommendations.optJSONArray("values");

            if( jValues != null )
            {
                if( jValues.length() > 0 )
                {
                    for( int i=0; i<jValues.length(); i++ )
                    {
                        mRecommendations.add( new Recommendation( jValues.optJSONObject(i) ) );
                    }
                }
            }

            this.setVisibility( jRecommendations.optInt("visibility") );
        }
        catch ( Exception e )
        {
            Logger.error("Recommendations", e);
        }
    }

    /**
     * Indexes the live list, so an index outside 0 to size() minus one throws
     * IndexOutOfBoundsException.
     */
    public Recommendation getRecommendation( int index ) { return mRecommendations.get( index ); }
    public int size()                                    { return mRecommendations.size(); }

    public void setRecommendations( ArrayList<Recommendation> recommendations ) { mRecommendations = recommendations; }
    /**
     * Returns the stored list itself, so changes made through it show up in size and
     * getRecommendation.
     */
    public ArrayList<Recommendation> getRecommendations()                       { return mRecommendations; }

    public void setVisibility(int visibility) {
        this.mVisibility = visibility;
    }
    public int getVisibility() {
        return mVisibility;
    }
}
