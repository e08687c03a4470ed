/*
 * Fills the profile's recommendations section, which already exists in the activity layout instead
 * of being inflated like a plain field row. It reuses UserFieldView's edit-mode and hide logic on
 * that section, and its own button click flips the hidden state and stores 0 or 1 on the
 * Recommendations object. The constructor then adds up to mLimit recommendation rows, each showing
 * the recommender and the text, to the recommendations holder.
 */
package com.ixnovio.canwenetwork.myprofile.impl;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnovio.canwenetwork.R;
import com.ixnovio.canwenetwork.model.Recommendation;
import com.ixnovio.canwenetwork.model.Recommendations;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.canwenetwork.utils.UIUtil;

/**
 * Defines a view for the recommendations of a user profile.
 */
public class UserRecommendationsView extends UserFieldView {

    private Recommendations mRecommendations;
    private LinearLayout mRecsHolder;
    private int mLimit;

    /**
     * Constructs a {@link com.ixnovio.canwenetwork.myprofile.impl.UserRecommendationsView}.
     *
     * @param activity        the parent {@link android.app.Activity}.
     * @param recommendations the {@link com.ixnovio.canwenetwork.model.Recommendations} to be
     *                        represented by this {@link com.ixnovio.canwenetwork.myprofile.impl.UserRecommendationsView}.
     * @param limit           the maximum number of recommendations to show for the current user.
     */
    public UserRecommendationsView(Activity activity, Recommendations recommendations, int limit) {
        // The implicit no-argument super constructor leaves every view field null, so this
        // constructor assigns the inherited fields itself.
        mActivity = activity;
        mHidden = false;
        // Both fields are set before the two calls below, since the click listener reads
        // mRecommendations and the row loop reads both.
        mLimit = limit;
        mRecommendations = recommendations;
        mContainer = mActivity.findViewById(R.id.recommendations_view);
        mHeader = (TextView) mContainer.findViewById(R.id.recs_title);
        mVisibleButton = (Button) mContainer.findViewById(R.id.recs_visibility);
        mRecsHolder = (LinearLayout) mActivity.findViewById(R.id.recs_holder);
        // Calls this class's private setupUI, not the superclass one, so no value text view gets a
        // font here.
        setupUI();
        populateRecommendations();
    }

    @Override
    public void setEditMode(boolean editing) {
        super.setEditMode(editing);
        // The superclass's non-edit branch only changes visibility, so without this the overlay
        // put on a hidden section while editing would stay on its background.
        if (!editing) {
            mContainer.setBackgroundDrawable(null);
        }

    }

    private void setupUI() {
        try {
            UIUtil.setFont(mHeader, UIUtil.CWNFont.NEVIS, mActivity);
            UIUtil.fixDivider(mContainer.findViewById(R.id.div));
            UIUtil.setFont(mVisibleButton, UIUtil.CWNFont.NEVIS, mActivity);
            mVisibleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        setHidden(!getHidden());
                        // 1 = visible on the profile, 0 = hidden
                        mRecommendations.setVisibility(getHidden() ? 0 : 1);
                    } catch (Exception e) {
                        Logger.error("", e);
                    }
                }
            });
        } catch (Exception e) {
            Logger.error("", e);
        }
    }

    private void populateRecommendations() {
        try {
            int cnt = 0;
            // cnt counts every recommendation but only the first mLimit get a row: with a limit of
            // 3 and 5 recommendations, items 0 to 2 are added, and a limit of 0 or less adds none.
            for (Recommendation r : mRecommendations.getRecommendations()) {
                if (cnt < mLimit) {
                    View v = mActivity.getLayoutInflater().inflate(R.layout.rec_item, null);
                    TextView name = (TextView) v.findViewById(R.id.rec_name);
                    TextView text = (TextView) v.findViewById(R.id.rec_text);
                    name.setText("- " + r.getRecommender());
                    text.setText(r.getText());

                    UIUtil.setFont(name, UIUtil.CWNFont.MUSEO_500_SANS, mActivity);
                    UIUtil.setFont(text, UIUtil.CWNFont.MUSEO_500_SANS, mActivity);
                    mRecsHolder.addView(v);
                }
                cnt++;
            }
        } catch (Exception e) {
            // Rows added before an exception stay in the holder, and the exception is only logged.
            Logger.error("", e);
        }
    }
}
