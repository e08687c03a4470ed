/*
 * Bundles a match's User with the TextView, ImageView and area View shown for it, so layout code
 * can fetch the views and the user together from one object.
 */
package com.ixnovio.canwenetwork.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class MatchViewHolder
{
    private TextView    mMatchView;
    private User        mMatch;
    private ImageView   mArm;
    private View        mArea;

    public MatchViewHolder(TextView matchView, User match, ImageView arm, View area)
    {
        mMatchView = matchView;
        mMatch = match;
        mArm = arm;
        mArea = area;
    }

    public TextView getView()
    {
        return mMatchView;
    }

    public ImageView getArm()
    {
        return mArm;
    }

    public User getMatch()
    {
        return mMatch;
    }

    /**
     * Only the user is replaceable; circle and arm views stay fixed for the holder's life.
     */
    public void setMatch( User match )
    {
        mMatch = match;
    }

    public View getArea() {
        return mArea;
    }

    /**
     * Unlike the text and image views, which are set only in the constructor, the area view can be
     * swapped later.
     */
    public void setArea(View area) {
        this.mArea = area;
    }
}
