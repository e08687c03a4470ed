/*
 * Lays out up to six match circles around a central profile image, each tied to a rotating arm,
 * and manages which users they show. The constructor binds the six slot holders.
 * initializeMatchesView runs once after layout: it measures the arms container and picks arm
 * animations by API level. It then fills five slots with users, leaving one random slot empty,
 * randomises each circle's offset and sizes its arm. Tapping a circle notifies MatchesActivity and
 * opens a detail panel, and swapMatchToSkip and finishSwap then move the next user into the empty
 * slot and leave the tapped slot empty. The slot index is shared by holders, offsets, arm
 * animations and view tags.
 */
package com.ixnovio.canwenetwork.utils;

import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnovio.canwenetwork.MatchesActivity;
import com.ixnovio.canwenetwork.R;
import com.ixnovio.canwenetwork.matches.IMatchesSeenQueue;
import com.ixnovio.canwenetwork.model.MatchViewHolder;
import com.ixnovio.canwenetwork.model.User;
import com.ixnovio.canwenetwork.ui.MatchesAnimationUtil;
import com.ixnovio.canwenetwork.ui.SpiderGraph;
import com.ixnovio.insights.Insights;

import java.util.ArrayList;

/**
 * Circles of match scores on MatchesActivity. By default this will show a simplified, but simple,
 * animation. On API 11+ it will show a more complex animation.
 *
 * Note: It is up to the enclosing Activity to ensure that users are only set once
 */
public class MatchesViewUtil {
    // view holders for each match display
    private ArrayList<MatchViewHolder> mMatchViewHolders = new ArrayList<MatchViewHolder>();
    /**
     * One rotation per slot, in slot order, built by initArmAnimations only below API 11.
     */
    private ArrayList<RotateAnimation> mArmAnimations = new ArrayList<RotateAnimation>();

    /**
     * A random offset in pixels for each slot, indexed by slot, set from getRandom and reset to 0
     * when setAreaPadding gives up retrying.
     */
    private ArrayList<Integer> mRandoms = new ArrayList<Integer>();

    /**
     * The root passed to the constructor; slot, arm and container views are looked up inside it,
     * while detail-panel views come from the activity.
     */
    private View mMatchesHolder;
    private TextView mDetailViewCommonEvents;

    private MatchesActivity mActivity;
    private ArrayList<User> mMatches;
    /**
     * Called once initializeMatchesView has placed every slot.
     */
    private IMatchesSeenQueue.IInitializedCallback mInitCallback;

    /**
     * Non-null only on API 11+; each method checks it to choose between the animated path and the
     * plain visibility-and-rotation path.
     */
    private MatchesAnimationUtil mAnimationUtil;

    /**
     * Slots are added in order 0 to 5, and that list index is the slot number used everywhere
     * else; a failed lookup or cast is logged and leaves only the holders built so far.
     */
    public MatchesViewUtil(View view, MatchesActivity activity, IMatchesSeenQueue.IInitializedCallback initCallback) {
        try {
            mActivity = activity;
            mMatchesHolder = view;
            mInitCallback = initCallback;
            mMatchViewHolders.add(new MatchViewHolder((TextView) mMatchesHolder.findViewById(R.id.match_1), null, (ImageView) mMatchesHolder.findViewById(R.id.match_arm_1), mMatchesHolder.findViewById(R.id.area_1)));

            mMatchViewHolders.add(new MatchViewHolder((TextView) mMatchesHolder.findViewById(R.id.match_2), null, (ImageView) mMatchesHolder.findViewById(R.id.match_arm_2), mMatchesHolder.findViewById(R.id.area_2)));

            mMatchViewHolders.add(new MatchViewHolder((TextView) mMatchesHolder.findViewById(R.id.match_3), null, (ImageView) mMatchesHolder.findViewById(R.id.match_arm_3), mMatchesHolder.findViewById(R.id.area_3)));

            mMatchViewHolders.add(new MatchViewHolder((TextView) mMatchesHolder.findViewById(R.id.match_4), null, (ImageView) mMatchesHolder.findViewById(R.id.match_arm_4), mMatchesHolder.findViewById(R.id.area_4)));

            mMatchViewHolders.add(new MatchViewHolder((TextView) mMatchesHolder.findViewById(R.id.match_5), null, (ImageView) mMatchesHolder.findViewById(R.id.match_arm_5), mMatchesHolder.findViewById(R.id.area_5)));

            mMatchViewHolders.add(new MatchViewHolder((TextView) mMatchesHolder.findViewById(R.id.match_6), null, (ImageView) mMatchesHolder.findViewById(R.id.match_arm_6), mMatchesHolder.findViewById(R.id.area_6)));

            // Styles each circle's text once; its size and content are set later for each match.
            for (MatchViewHolder mvh : mMatchViewHolders) {
                TextView matchView = mvh.getView();
                matchView.setIncludeFontPadding(false);
                matchView.setTextColor(mActivity.getResources().getColor(R.color.heading_white));
                // add a nice offset shadow to prevent flat orbs.
                matchView.setShadowLayer(2, 0, -1, mActivity.getResources().getColor(R.color.shadow_offset));
                UIUtil.setFont(matchView, UIUtil.CWNFont.FUTURA, mActivity);
            }
            // Taken from the activity rather than the passed view, like the other detail-panel
            // views.
            mDetailViewCommonEvents =  (TextView) mActivity.findViewById(R.id.common_events);
        } catch(Exception ex) {
            Logger.error("MatchesUtil", ex);
        }
    }


    /**
     * Needs the users to show and at least five of them to fill every shown slot. An exception
     * thrown directly here is logged, and onInit is then never called.
     */
    public void initializeMatchesView(ArrayList<User> users) {
        try {
            mMatches = users;
            // all of this must be done after the view inflates
            mContainerHeight = mMatchesHolder.findViewById(R.id.match_arms_container).getHeight();
            mContainerWidth = mMatchesHolder.findViewById(R.id.match_arms_container).getWidth();
            mProfileImageWidth = mMatchesHolder.findViewById(R.id.profile_image).getWidth();
            mProfileImageBorderWidth = mMatchesHolder.findViewById(R.id.profile_image_border).getWidth();
            // tan(mDegrees) is height over width, so mDegrees is the angle of the container's
            // diagonal; a 400x300 container gives atan(0.75), about 36.87 degrees.
            mDegrees = Math.toDegrees(Math.atan((mContainerHeight / 2.0d) / (mContainerWidth / 2.0d)));
            // Circle diameters range between an eighth and a quarter of the container width by
            // integer division, so a width of 400 gives 50 to 100.
            mMaxWidthOfMatch = mContainerWidth / 4;
            mMinWidthOfMatch = mContainerWidth / 8;
            Logger.debug("ContainerHeight: " + mContainerHeight);
            Logger.debug("ContainerWidth: " + mContainerWidth);
            Logger.debug("ProfileImage Width: " + mProfileImageWidth);
            Logger.debug("Degrees: " + mDegrees);


            // API 11 uses complex animations that require a small change in
            // the ui elements.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Must come before setAllMatchData, which starts each slot's animation through
                // mAnimationUtil or mArmAnimations.
                initFullAnimations();
            } else {
                // API < 11 uses the same forward backward animations, but
                // skips the rotate in and rotate out of ball and arms.
                initArmAnimations();
            }


            // Sets each circle's width before the loop below, because getRandom, setAreaPadding
            // and setArmLength read that width.
            setAllMatchData();

            for (int i = 0; i < mMatchViewHolders.size(); i++) {
                // Appended first because setAreaPadding and setArmLength read it back by index;
                // setAreaPadding may replace it before setArmLength runs.
                mRandoms.add(getRandom(i));
                setAreaPadding(i);
                setArmLength(i);
                setArmPadding(i);

                // Every slot gets the same listener, which finds its slot through the tag set in
                // setMatchDataForView.
                mMatchViewHolders.get(i).getView().setOnClickListener(mMatchClick);
            }
            mInitCallback.onInit();
        } catch (Exception ex) {
            Logger.error("", ex);
        }
    }

    /**
     * Returns the users currently placed in circles, in slot order; a tapped slot adds nothing
     * once its card is closed.
     */
    public ArrayList<User> getUntappedUsers() {
        ArrayList<User> untapped = new ArrayList<User>();
        if(mMatchViewHolders != null) {
            for (MatchViewHolder mvh : mMatchViewHolders) {
                // Slots with no user, such as the empty slot or one cleared by finishSwap, are
                // left out.
                if(mvh.getMatch() != null) {
                    untapped.add(mvh.getMatch());
                }
            }
        }
        return untapped;
    }

    /**
     * Returns a value in [0, range), where range is W/2 - border/2 - circle width with integer
     * division. With W 400, border 100 and a 75-pixel circle, range is 75. A negative range gives
     * an offset at or below zero, and any failure returns 0.
     */
    private int getRandom(int i) {
        // rand within range
        int random = 0;
        try {
            // the range is half the container width, minus half the border
            // and the width of the view itself.
            random = (int) (Math.random() * ((mContainerWidth / 2) - (mProfileImageBorderWidth / 2) - mMatchViewHolders.get(i).getView().getLayoutParams().width));
        } catch (Exception ex) {
            Logger.error("", ex);
        }
        return random;
    }

    /**
     * The length is twice the horizontal distance from the container centre to the circle centre,
     * W/2 - offset - width/2, since the arm turns about its own middle. Diagonal slots 0, 1, 4 and
     * 5 divide by cos(mDegrees). With W 400, offset 30 and a 75-pixel circle: (200 - 30 - 37) /
     * 0.8 * 2 = 332 for a diagonal slot.
     */
    private void setArmLength(int i) {
        try{
            ViewGroup.LayoutParams lp = mMatchViewHolders.get(i).getArm().getLayoutParams();
            ViewGroup.LayoutParams circleLP = mMatchViewHolders.get(i).getView().getLayoutParams();
            // these are based on the same check we made earlier. The width should just be set to a compatible value
            switch (i){
                case 0:
                    lp.width = (int)(( (mContainerWidth / 2) - mRandoms.get(i)  - (circleLP.width / 2) ) / Math.cos(Math.toRadians(this.mDegrees)) * 2.0d );
                    break;
                case 1:
                    lp.width = (int)(( (mContainerWidth / 2) - mRandoms.get(i)  - (circleLP.width / 2) ) / Math.cos(Math.toRadians(this.mDegrees)) * 2.0d );
                    break;
                case 2:
                    // The cast applies before doubling, so the example distance 133.0 becomes 133
                    // and then 266.
                    lp.width = (int)((mContainerWidth / 2.0d) - mRandoms.get(i) - (circleLP.width/2)) * 2;
                    break;
                case 3:
                    lp.width = (int)((mContainerWidth / 2.0d) - mRandoms.get(i) - (circleLP.width/2)) * 2;
                    break;
                case 4:
                    lp.width = (int)(( (mContainerWidth / 2) - mRandoms.get(i)  - (circleLP.width  / 2 ) ) / Math.cos(Math.toRadians(this.mDegrees)) * 2.0d );
                    break;
                case 5:
                    lp.width = (int)(( (mContainerWidth / 2) - mRandoms.get(i)  - (circleLP.width  / 2 ) ) / Math.cos(Math.toRadians(this.mDegrees)) * 2.0d );
                    break;
            }
        } catch(Exception ex) {
            Logger.error("", ex);
        }
    }

    /**
     * Example: a 332-pixel arm with an 80-pixel profile image gets a left padding of 166 + 40 - 10
     * = 196.
     */
    private void setArmPadding(int i){
        try {
            // in general, padding needs to be set for the arm to push the image inside of the circle
            // this number was made by messing with it.
            mMatchViewHolders.get(i).getArm().setPadding(((mMatchViewHolders.get(i).getArm().getLayoutParams().width/2)+(mProfileImageWidth/2))-10, 0, 0, 0);
        } catch(Exception ex) {
            Logger.error("", ex);
        }
    }

    /**
     * Shared by every setAreaPadding call. The count resets only when the slot differs from the
     * previous call's slot, so a repeat call for the same slot counts as a retry even when it
     * comes from finishSwap.
     */
    int currentIndex = -1;
    int retryCount = 0;

    /**
     * Slots 0, 1, 4 and 5 get a top margin of (offset + width) * tan(mDegrees) - width. When that
     * is negative the offset is rerolled and the method recurses, and the third pass for a slot
     * zeroes its margins and offset whatever the result. With tan 0.75 and width 75, offset 10
     * gives 85 * 0.75 - 75 = -11 and a retry, while offset 30 gives 3.
     */
    private void setAreaPadding(int i) {
        if (i == currentIndex) {
            retryCount++;
        } else {
            currentIndex = i;
            retryCount = 0;
        }
        try{
            View circle = mMatchViewHolders.get(i).getView();
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)circle.getLayoutParams();
            int width = lp.width;
            int rand = mRandoms.get(i);
            switch(i){
                case 0:
                    lp.leftMargin= rand;
                    lp.topMargin = (int)((rand + width) * Math.tan(Math.toRadians(mDegrees)) - width);
                    if (lp.topMargin < 0 && retryCount < 2) {
                        mRandoms.set(i, getRandom(i));
                        // The recursive call rewrites these same layout params before returning,
                        // so this pass ends here.
                        setAreaPadding(i);
                    } else if (retryCount == 2) {
                        // Reached on the third pass for this slot even if topMargin came out
                        // non-negative.
                        lp.leftMargin = 0;
                        lp.topMargin = 0;
                        mRandoms.set(i, 0);
                    }
                    break;
                case 1:
                    lp.topMargin = (int)((rand + width) * Math.tan(Math.toRadians(mDegrees)) - width);
                    lp.rightMargin = rand;
                    if (lp.topMargin < 0 && retryCount < 2) {
                        mRandoms.set(i, getRandom(i));
                        setAreaPadding(i);
                    } else if (retryCount == 2) {
                        lp.topMargin = 0;
                        lp.rightMargin = 0;
                        mRandoms.set(i, 0);
                    }
                    break;
                case 2:
                    // Slots 2 and 3 only shift sideways, so they need no top margin and no retry.
                    lp.leftMargin = rand;
                    break;
                case 3:
                    lp.rightMargin = rand;
                    break;
                case 4:
                    lp.leftMargin = rand;
                    lp.topMargin = (int)((rand + width) * Math.tan(Math.toRadians(mDegrees)) - width);
                    if (lp.topMargin < 0 && retryCount < 2) {
                        mRandoms.set(i, getRandom(i));
                        setAreaPadding(i);
                    } else if (retryCount == 2) {
                        lp.leftMargin = 0;
                        lp.topMargin = 0;
                        mRandoms.set(i, 0);
                    }
                    break;
                case 5:
                    lp.rightMargin = rand;
                    lp.topMargin = (int)((rand + width) * Math.tan(Math.toRadians(mDegrees)) - width);
                    if (lp.topMargin < 0 && retryCount < 2) {
                        mRandoms.set(i, getRandom(i));
                        setAreaPadding(i);
                    } else if (retryCount == 2) {
                        lp.rightMargin = 0;
                        lp.topMargin = 0;
                        mRandoms.set(i, 0);
                    }
                    break;
            }

        } catch(Exception ex) {
            Logger.error("", ex);
        }
    }

    /**
     * Each rotation turns about the arm's own centre. Slots 3 and 2 get 0 and 180 degrees. Slots
     * 0, 1, 4 and 5 get 180 + mDegrees, -mDegrees, 180 - mDegrees and mDegrees, which lines each
     * arm up with a container diagonal.
     */
    private void initArmAnimations() {

        try {
            RotateAnimation ra1 = new RotateAnimation(0f, (float) (180.0d + mDegrees), RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            // Fill-after keeps the arm at its end angle once the animation stops; no duration is
            // set here.
            ra1.setFillAfter(true);
            ra1.setFillBefore(false);
            mArmAnimations.add(ra1);

            RotateAnimation ra2 = new RotateAnimation(0f, (float) (-1.0 * mDegrees), RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            ra2.setFillAfter(true);
            ra2.setFillBefore(false);
            mArmAnimations.add(ra2);

            RotateAnimation ra3 = new RotateAnimation(0f, 180f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            ra3.setFillAfter(true);
            ra3.setFillBefore(false);
            mArmAnimations.add(ra3);

            RotateAnimation ra4 = new RotateAnimation(0f, 0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            ra4.setFillAfter(true);
            ra4.setFillBefore(false);
            mArmAnimations.add(ra4);

            RotateAnimation ra5 = new RotateAnimation(0.0f, (float) (180.0 - mDegrees), RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            ra5.setFillAfter(true);
            ra5.setFillBefore(false);
            mArmAnimations.add(ra5);

            RotateAnimation ra6 = new RotateAnimation(0.0f, (float) (mDegrees), RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            ra6.setFillAfter(true);
            ra6.setFillBefore(false);
            mArmAnimations.add(ra6);
        } catch(Exception ex) {
            Logger.error("", ex);
        }
    }

    /**
     * Sets up the animation helper used on API 11+.
     */
    private void initFullAnimations(){
        // Receives the diagonal angle and half sizes of the container and profile image, by
        // integer division, so it must run after those are measured.
        mAnimationUtil = new MatchesAnimationUtil(this,
                                                  mDegrees,
                                                  mContainerWidth / 2,
                                                  mContainerHeight / 2,
                                                  mProfileImageWidth / 2);
    }

    /**
     * Change the bounds of the view holders to contain the next match and then set the visibility
     * visible. Apply the popout animtaion.
     */
    private void setAllMatchData() {

        try {
            mMatchToSkip = (int) (Math.random() * 5); // will be zero through four inclusive
            Logger.debug("matchToSkip: " + mMatchToSkip);
            // Users are taken in order, so with mMatchToSkip 2, slots 0, 1, 3, 4 and 5 get users 0
            // to 4. With fewer than five users, get throws, which is logged, and the remaining
            // slots stay unfilled.
            int matchCount = 0; // this may be out of sync with mMatches. This should be ok.
            for (int i = 0; i < mMatchViewHolders.size(); i++) {
                if (mMatchToSkip != i) {
                    setMatchDataForView(i, mMatches.get(matchCount));
                    matchCount++;
                }
            }
        } catch(Exception ex) {
            Logger.error("", ex);
        }
    }

    /**
     * Label, diameter and text size all scale with getOverallRating, and then the slot's animation
     * starts. Rating 0.5 in a 400-pixel container gives the text 50%, a 75-pixel circle and 16sp
     * text. The tag and match are set last, so a failure earlier leaves the slot's previous user
     * in place.
     */
    private void setMatchDataForView(int pos, User match) {
        try{
            final String matchLabel = mActivity.getResources().getString(R.string.match);
            TextView matchView = mMatchViewHolders.get(pos).getView();
            matchView.setVisibility(View.VISIBLE);
            matchView.setText(String.format("%d%%\n%s", (int) (match.getOverallRating() * 100), matchLabel));
            matchView.getLayoutParams().width = matchView.getLayoutParams().height = mMinWidthOfMatch + (int) ((mMaxWidthOfMatch - mMinWidthOfMatch) * match.getOverallRating());
            matchView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int) (12 + 8 * match.getOverallRating()));
            if (mAnimationUtil != null) {
                mAnimationUtil.popout(mMatchViewHolders.get(pos), pos);
            } else {
                mMatchViewHolders.get(pos).getArm().startAnimation(mArmAnimations.get(pos));
            }
            // The click listener reads this tag to find the slot.
            matchView.setTag(pos);
            mMatchViewHolders.get(pos).setMatch(match);
        } catch (Exception ex) {
            Logger.error("", ex);
        }
    }

    /**
     * On API 11+ the panel's pop-out animation starts before its fields are filled. Any exception
     * skips every remaining step, including making the panel visible.
     */
    public void showUserDetails(User match) {
        try {
            if (mAnimationUtil != null) {
                mAnimationUtil.popoutDetailsAnimation(mActivity.findViewById(R.id.match_detail));
            }
            ((TextView)mActivity.findViewById(R.id.match_detail_info)).setText(match.getMatchAssessment());
            ((TextView)mActivity.findViewById(R.id.match_name)).setText(match.getFullName().toUpperCase());
            ((TextView)mActivity.findViewById(R.id.match_title)).setText(match.getHeadline());
            ((TextView)mActivity.findViewById(R.id.match_blurb)).setText(match.getBlurb());
            ((TextView)mActivity.findViewById(R.id.match_distance)).setText(match.getDistanceInLocalUnits());
            RemoteImageLoader.loadImage(match.getImage(), (ImageView)mActivity.findViewById(R.id.match_detail).findViewById(R.id.match_img), mActivity.getApplicationContext());

            // An Insights test named connect_button overrides the button text; otherwise it reads
            // message or connect, depending on whether the users have already messaged.
            if(Insights.getTestByName("connect_button") != null) {
                Logger.debug("Using test for Connect button. Text is: " + Insights.getTestByName("connect_button").getJSONObject("params").getString("text"));
                ((Button)mActivity.findViewById(R.id.connect_button)).setText(Insights.getTestByName("connect_button").getJSONObject("params").getString("text"));
            } else {
                if (match.getHaveMessaged()) {
                    ((Button)mActivity.findViewById(R.id.connect_button)).setText(mActivity.getResources().getString(R.string.message));
                } else {
                    ((Button)mActivity.findViewById(R.id.connect_button)).setText(mActivity.getResources().getString(R.string.connect));
                }
            }

            // Shown only when the user has non-empty common events, and the headline is set only
            // then.
            mDetailViewCommonEvents.setVisibility(match.getCommonEvents() != null && match.getCommonEvents().length() > 0 ? View.VISIBLE : View.GONE);
            if ((match.getCommonEvents() != null && match.getCommonEvents().length() > 0)) {
                mDetailViewCommonEvents.setText(match.getCommonEventsHeadline());
            }

            ((SpiderGraph)mActivity.findViewById(R.id.spider_graph)).setAttributes(match.getAttributes());
            ((SpiderGraph)mActivity.findViewById(R.id.spider_graph)).setTotalPercent(String.format("%d%%", (int)(match.getOverallRating() * 100)));

            // These three views become visible together and are hidden together in
            // swapMatchToSkip.
            mActivity.findViewById(R.id.match_detail).setVisibility(View.VISIBLE);
            mActivity.findViewById(R.id.detail_dismiss).setVisibility(View.VISIBLE);
            mActivity.findViewById(R.id.fade_view).setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            Logger.error("showUserDetails", ex);
        }
    }

    /**
     * On API 11+ hiding is left to MatchesAnimationUtil and finishSwap is not called here. Below
     * API 11 the panel is hidden, its image reset and finishSwap run at once.
     */
    public void swapMatchToSkip(int position, User newMatch){
        try{
            if ( mAnimationUtil != null){
                mAnimationUtil.hideDetailsAnimation(mActivity, position, newMatch);
            } else {
                mActivity.findViewById(R.id.match_detail).setVisibility(View.GONE);
                mActivity.findViewById(R.id.detail_dismiss).setVisibility(View.GONE);
                mActivity.findViewById(R.id.fade_view).setVisibility(View.GONE);
                ((ImageView)mActivity.findViewById(R.id.match_detail).findViewById(R.id.match_img)).setImageResource(R.drawable.profile_pic_default);
                finishSwap(position, newMatch);
            }
        } catch(Exception ex){
            Logger.error("", ex);
        }
    }

    /**
     * The tapped slot gives up its user, so getUntappedUsers no longer returns it. A null
     * newMatch leaves the other slots unchanged, so the tapped circle stays hidden.
     */
    public void finishSwap(int position, User newMatch){
        // Cleared even when newMatch is null, so the tapped slot no longer counts as untapped.
        mMatchViewHolders.get(position).setMatch(null);
        if (newMatch != null) {
            try {
                // Fills the currently empty slot first, so its new width is in place for getRandom
                // and the layout calls below.
                setMatchDataForView(mMatchToSkip, newMatch);
                mRandoms.set(mMatchToSkip, getRandom(mMatchToSkip));
                setAreaPadding(mMatchToSkip);
                setArmLength(mMatchToSkip);
                setArmPadding(mMatchToSkip);
                // The tapped slot becomes the empty one. For example, with empty slot 2 and tapped
                // slot 4, the new user appears in slot 2 and slot 4 is the next one filled. This
                // is skipped if anything above throws out of this block.
                mMatchToSkip = position;
            } catch (Exception ex) {
                Logger.error("", ex);
            }
        }
    }

    /**
     * Tells the activity first, then either hands the circle to MatchesAnimationUtil or, below API
     * 11, hides the circle and arm and opens the details directly.
     */
    private View.OnClickListener mMatchClick = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            try {
                Integer pos = (Integer) view.getTag();
                mActivity.matchViewClicked(pos, mMatchViewHolders.get(pos).getMatch());
                if (mAnimationUtil != null) {
                    mAnimationUtil.clickCircle(mMatchViewHolders.get(pos), pos);
                } else {
                    mMatchViewHolders.get(pos).getView().setVisibility(View.INVISIBLE);
                    mMatchViewHolders.get(pos).getArm().setVisibility(View.INVISIBLE); // just to be safe
                    // Clearing the animation also drops the fill-after rotation kept on the arm.
                    mMatchViewHolders.get(pos).getArm().clearAnimation(); // just to be safe

                    showUserDetails(mMatchViewHolders.get(pos).getMatch());
                }
            } catch (Exception ex) {
                Logger.error("", ex);
            }
        }
    };

    /**
     * Pixel sizes measured in initializeMatchesView, plus mMatchToSkip, the slot with no user,
     * which starts in 0 to 4 and later takes each tapped slot's index.
     */
    private int mContainerHeight, mContainerWidth, mProfileImageWidth, mProfileImageBorderWidth, mMatchToSkip, mMinWidthOfMatch, mMaxWidthOfMatch;
    private double mDegrees; // mDegrees is equivalent to the angles of the following triangle: Half Center Height, Half Center Width
}
