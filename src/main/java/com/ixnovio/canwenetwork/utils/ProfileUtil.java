/*
 * Fills three LinearLayout holders on a profile screen from one User kept with the Activity:
 * fields that have a value and visibility 1 become section rows, recommendations are added up to a
 * limit, and commonalities become tappable rows that open CommonItemActivity. Each populate method
 * clears its holder first, so calling it again rebuilds the rows instead of appending to them. Any
 * exception is logged, and the holder keeps whatever rows were added before the failure. The show
 * and hide labels are read from resources once, in the constructor.
 */
package com.ixnovio.canwenetwork.utils;

import android.app.Activity;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnovio.canwenetwork.CommonItemActivity;
import com.ixnovio.canwenetwork.R;
import com.ixnovio.canwenetwork.model.Commonalities;
import com.ixnovio.canwenetwork.model.Field;
import com.ixnovio.canwenetwork.model.Recommendation;
import com.ixnovio.canwenetwork.model.Recommendations;
import com.ixnovio.canwenetwork.model.User;
import com.ixnovio.canwenetwork.utils.UIUtil.CWNFont;
import com.ixnovio.insights.Insights;

public class ProfileUtil {

	/**
	 * Supplies the layout inflater, resources and fonts for every row, and is searched directly
	 * for the recommendations section.
	 */
	private Activity mActivity;
	private String mHideLabel;
	private String mShowLabel;
	private User mUser;
	
	/**
	 * Show and hide labels are read once here, so a later change to the resources is not picked up
	 * until a new ProfileUtil is built.
	 */
	public ProfileUtil(Activity activity, User user){
		mActivity = activity;
		mUser = user;
		
		mHideLabel = mActivity.getResources().getString(R.string.hide_label);
		mShowLabel = mActivity.getResources().getString(R.string.show_label);
	}

	public void populateFields(LinearLayout holder){
		try {
			// Clearing first makes repeated calls rebuild the list instead of adding duplicate
			// rows.
			holder.removeAllViews();
			
			for (int i = 0; i < mUser.getFields().size(); i++) {

				Field field = mUser.getFields().get(i);
				
				// A field is shown only when its value is non-empty and its visibility is 1; a
				// null value throws here, and the catch below ends the whole loop, keeping the
				// rows added so far.
				if((field.getValue().length() != 0) && (field.getVisibility() == 1)){
					
					View sectionView = mActivity.getLayoutInflater().inflate(R.layout.section_item,
							null);
					TextView header = (TextView) sectionView.findViewById(R.id.section_header);
					TextView visibility = (TextView) sectionView.findViewById(R.id.section_visibility);
					TextView text = (TextView) sectionView.findViewById(R.id.section_text);
					
                    // Makes the divider's bitmap background repeat instead of stretch.
                    UIUtil.fixDivider(sectionView.findViewById(R.id.div));
					
					header.setText(field.getLabel().toUpperCase());
					UIUtil.setFont(header, CWNFont.NEVIS, mActivity);
					
					text.setText(field.getValue());
                    UIUtil.setFont(text, CWNFont.MUSEO_500_SANS, mActivity);
                    
					visibility.setText((field.getVisibility() == 1)?mHideLabel:mShowLabel);
					UIUtil.setFont(visibility, CWNFont.NEVIS, mActivity);
					sectionView.setBackgroundResource((field.getVisibility() == 1)?0:R.drawable.inactive_overlay);
					
					holder.addView(sectionView);
				}
			}
		} catch (Exception e) {
            Logger.error("populateFields", e);
		}
	}

    public void populateRecommendations(LinearLayout holder, int max) {

        try {
            holder.removeAllViews();

            Recommendations recs = mUser.getRecommendations();

            // The whole section is looked up in the activity rather than in the holder, and it is
            // hidden when there are no recommendations.
            mActivity.findViewById(R.id.recommendations_view).setVisibility((recs.size() > 0)?View.VISIBLE:View.GONE);

            if (recs.size() > 0) {

                // max is clamped to the count, and -1 means all: with 5 recommendations, max 3
                // gives 3 rows, max 10 gives 5, and max -1 also gives 5 because -1 is never above
                // the size; max 0 adds no rows but leaves the section visible.
                if (max > recs.size()){
                    max = recs.size();
                }

                int iter = (max == -1) ? recs.size() : max;

                for (int i = 0; i < iter; i++) {

                    Recommendation rec = recs.getRecommendation(i);

                    View recView = mActivity.getLayoutInflater().inflate(R.layout.rec_item,
                            null);

                    TextView name = (TextView) recView.findViewById(R.id.rec_name);
                    TextView text = (TextView) recView.findViewById(R.id.rec_text);

                    name.setText("- " + rec.getRecommender());
                    text.setText(rec.getText());

                    UIUtil.setFont(name, CWNFont.MUSEO_500_SANS, mActivity);
                    UIUtil.setFont(text, CWNFont.MUSEO_500_SANS, mActivity);

                    holder.addView(recView);
                }

            }

        } catch (Exception e) {
            Logger.error("populateRecommendations", e);
        }
    }

	public void populateCommonalities(LinearLayout holder){
		try {
			holder.removeAllViews();
			
			for(final Commonalities common : mUser.getCommonTraits()){
				// Commonalities with no values get no row.
				if (common.getValues().size() > 0) {
					final View commonHolder = mActivity.getLayoutInflater().inflate(
							R.layout.commonality_item, null);

					TextView label = (TextView) commonHolder.findViewById(R.id.label);
					label.setText(common.getHeadline());
					UIUtil.setFont((TextView)commonHolder.findViewById(R.id.label), CWNFont.MUSEO_500_SANS, mActivity);
					
					// The listener keeps this commonality, logs the tap to both analytics
					// services, then opens CommonItemActivity with the user id under "id" and the
					// headline under "headline".
					commonHolder.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Insights.addEvent("Profile Commonality Pressed", new String[]{"user_id"}, new String[]{""+mUser.getId()});
                            AnalyticsUtil.logEvent("Profile", "Commonalities Pressed", common.getHeadline());
                            Intent intent = new Intent(mActivity, CommonItemActivity.class);
                            intent.putExtra("id", mUser.getId());
                            intent.putExtra("headline", common.getHeadline());
                            mActivity.startActivity(intent);
                        }
                    });
					
					holder.addView(commonHolder);
				}
			}
			
			// A gray rule closes the list only when at least one commonality row was added.
			if (holder.getChildCount() > 0) {
				final View bottomLine = new View(mActivity);
				
				// 1dp is converted to pixels and then rounded: density 2.0 gives 2 px, and density
				// 0.75 gives 0.75, which rounds to 1, so the line still shows on low-density
				// screens.
				float dipHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, mActivity.getResources().getDisplayMetrics());
				
				Logger.debug("DIP hieight: " + dipHeight);

				bottomLine.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, Math.round(dipHeight)));
				bottomLine.setBackgroundColor(mActivity.getResources().getColor(
						R.color.text_gray));
				holder.addView(bottomLine);
			}
		} catch (Exception e) {
			Logger.error("populateCommonalities", e);
		}
	}
}
