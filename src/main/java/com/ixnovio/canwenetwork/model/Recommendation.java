/*
 * Holds one recommendation's author name and text, read from a JSON object with optString so
 * missing keys become empty strings.
 */
package com.ixnovio.canwenetwork.model;

import com.ixnovio.canwenetwork.utils.Logger;

import org.json.JSONObject;

public class Recommendation
{
    private String  mRecommender;
    private String  mText;

    public Recommendation() {}

    /**
     * A null argument makes the first call throw; the catch logs it and both fields stay null,
     * which is what a non-object element passed in by Recommendations produces.
     */
    public Recommendation( JSONObject jRecommendation )
    {
        try
        {
            this.setRecommender( jRecommendation.optString("recommender_name") );
            this.setText( jRecommendation.optString("text") );
        }
        catch ( Exception e )
        {
            Logger.error("Recommendation", e);
        }
    }

    public void setRecommender( String recommender ) { mRecommender = recommender; }
    public String getRecommender()                   { return mRecommender; }

    public void setText( String text ) { mText = text; }
    public String getText()            { return mText; }
}
