/*
 * Runs the animations for six match circles placed around a center point, each joined to it by an
 * arm. Circles slide out from the center. A tapped circle grows, then slides back while its arm
 * shrinks, and then the details panel pops out. Hiding the details shrinks the panel, resets it
 * and hands the index and match back to the view helper. Index 0 to 5 sets each circle's
 * direction, and every step shares the center, angle and radius given at construction.
 */
package com.ixnovio.canwenetwork.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.ixnovio.canwenetwork.R;
import com.ixnovio.canwenetwork.model.MatchViewHolder;
import com.ixnovio.canwenetwork.model.User;
import com.ixnovio.canwenetwork.utils.MatchesViewUtil;

import java.util.ArrayList;

public class MatchesAnimationUtil {

	// Constants
	private static final int BOUNCE_PADDING = 15;
	private static final int GROW_DURATION = 200;
	private static final int POPOUT_DURATION = 750;
	private static final int POPIN_DURATION = 400;
	private static final int DETAILS_DURATION = 400;

	// Members
	private int mProfileRadius;
	private int mMidX;
	private int mMidY;
	private double mDegrees;
	private MatchesViewUtil mViewUtil;
	private ArrayList<ScaleAnimation> mArmOutAnimations = new ArrayList<ScaleAnimation>();

	// Interpolators
	OvershootInterpolator mPopOutInterpolator = new OvershootInterpolator(.9f);
	OvershootInterpolator mDetailsInterpolator = new OvershootInterpolator(.75f);

	public MatchesAnimationUtil(MatchesViewUtil util, double degrees, int midx, int midy, int radius) {
		mViewUtil = util;
		mDegrees = degrees;
		mMidX = midx;
		mMidY = midy;
		mProfileRadius = radius;
		// One prebuilt arm animation per index, so mArmOutAnimations.get(index) works for every
		// index from 0 to 5.
		for (int i = 0; i < 6; i++) {
			mArmOutAnimations.add(getArmPopoutAnim());
		}
	}

	private ScaleAnimation getArmPopoutAnim() {
		ScaleAnimation popout = new ScaleAnimation(.25f, 1f, .25f, 1f, Animation.RELATIVE_TO_SELF, .5f,
				Animation.RELATIVE_TO_SELF, .5f);
		popout.setDuration(POPOUT_DURATION);
		popout.setInterpolator(mPopOutInterpolator);
		return popout;
	}

	/**
	 * index must be 0 to 5, since any other value leaves anim null. setRotation needs API 11,
	 * which is why the lint check is suppressed.
	 */
	@SuppressLint("NewApi")
	public void popout(MatchViewHolder holder, Integer index) {
		View arm = holder.getArm();
		arm.setVisibility(View.VISIBLE);
		View circle = holder.getView();

		// Offset from the circle's laid-out place to where it starts: with mMidX 300 and width
		// 100, startX is 200.
		int startX = mMidX - circle.getWidth();
		int startY = mMidY - circle.getHeight();

		// Arm angle per index. Index 3 sets none, so its arm keeps whatever rotation it already
		// has.
		if (index == 0) {
			arm.setRotation((float) (180 + mDegrees));
		}
		if (index == 1) {
			arm.setRotation((float) (-1 * mDegrees));
		}
		if (index == 2) {
			arm.setRotation(180f);
		}
		if (index == 4) {
			arm.setRotation((float) (180 - mDegrees));
		}
		if (index == 5) {
			arm.setRotation((float) mDegrees);
		}

		// Each animation runs from an absolute offset back to zero, so the circle ends at its
		// laid-out place. The sign of each offset picks the side: with startX 200, index 1 starts
		// 200 to the left. Index 2 and 3 start level with their own position.
		TranslateAnimation anim = null;
		if (index == 0) {
			anim = new TranslateAnimation(Animation.ABSOLUTE, startX, Animation.RELATIVE_TO_SELF, 0,
					Animation.ABSOLUTE, startY, Animation.RELATIVE_TO_SELF, 0);
		}
		if (index == 1) {
			anim = new TranslateAnimation(Animation.ABSOLUTE, -startX, Animation.RELATIVE_TO_SELF, 0,
					Animation.ABSOLUTE, startY, Animation.RELATIVE_TO_SELF, 0);
		}
		if (index == 2) {
			anim = new TranslateAnimation(Animation.ABSOLUTE, startX, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		}
		if (index == 3) {
			anim = new TranslateAnimation(Animation.ABSOLUTE, -startX, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		}
		if (index == 4) {
			anim = new TranslateAnimation(Animation.ABSOLUTE, startX, Animation.RELATIVE_TO_SELF, 0,
					Animation.ABSOLUTE, -startY, Animation.RELATIVE_TO_SELF, 0);
		}
		if (index == 5) {
			anim = new TranslateAnimation(Animation.ABSOLUTE, -startX, Animation.RELATIVE_TO_SELF, 0,
					Animation.ABSOLUTE, -startY, Animation.RELATIVE_TO_SELF, 0);
		}
		anim.setDuration(POPOUT_DURATION);
		anim.setInterpolator(mPopOutInterpolator);

		arm.startAnimation(mArmOutAnimations.get(index));
		circle.startAnimation(anim);
	}

	/**
	 * The circle grows 10% about its center for 200 ms, and popIn starts only once that ends.
	 */
	public void clickCircle(final MatchViewHolder holder, final Integer index) {
		ScaleAnimation grow = new ScaleAnimation(1f, 1.1f, 1f, 1.1f, Animation.RELATIVE_TO_SELF, .5f,
				Animation.RELATIVE_TO_SELF, .5f);
		grow.setDuration(GROW_DURATION);
		grow.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				popIn(holder, index);
			}
		});
		holder.getView().startAnimation(grow);
	}

	private void popIn(final MatchViewHolder holder, Integer index) {
		ImageView arm = holder.getArm();
		ScaleAnimation popinArm = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, .5f,
				Animation.RELATIVE_TO_SELF, .5f);
		popinArm.setDuration(POPIN_DURATION);

		// Offset along the arm angle: with 30 degrees, radius 100 and mMidX 300, x is 86 and endX
		// is 300 - 86 - 15 = 199.
		int x = (int) (Math.cos(Math.toRadians(mDegrees)) * mProfileRadius);
		int y = (int) (Math.sin(Math.toRadians(mDegrees)) * mProfileRadius);
		int endX = mMidX - x - BOUNCE_PADDING;
		int endY = mMidY - y - BOUNCE_PADDING;
		// Flipping the signs per index mirrors the move for circles on the other sides. Index 2
		// and 3 move only sideways.
		if (index == 1) {
			endX *= -1;
		}
		if (index == 4) {
			endY *= -1;
		}
		if (index == 5) {
			endX *= -1;
			endY *= -1;
		}
		TranslateAnimation popinCircle = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE,
				endX, Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, endY);
		if (index == 2) {
			popinCircle = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, endX,
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		}
		if (index == 3) {
			popinCircle = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, -endX,
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		}
		popinCircle.setDuration(POPIN_DURATION);

		// Arm and circle both run for POPIN_DURATION, so the arm's end also marks the circle's
		// end. Only then are both hidden and the details shown.
		popinArm.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				holder.getView().setVisibility(View.INVISIBLE);
				holder.getArm().setVisibility(View.INVISIBLE);
				mViewUtil.showUserDetails(holder.getMatch());
			}
		});

		arm.startAnimation(popinArm);
		holder.getView().startAnimation(popinCircle);
	}

	/**
	 * Grows the details panel from quarter size about its center, with a mild overshoot.
	 */
	public void popoutDetailsAnimation(View details) {
		ScaleAnimation popoutDetails = new ScaleAnimation(.25f, 1f, .25f, 1f, Animation.RELATIVE_TO_SELF, .5f,
				Animation.RELATIVE_TO_SELF, .5f);
		popoutDetails.setDuration(DETAILS_DURATION);
		popoutDetails.setInterpolator(mDetailsInterpolator);
		details.startAnimation(popoutDetails);
	}

	public void hideDetailsAnimation(final Activity activity, final Integer index, final User match) {
		ScaleAnimation popinDetails = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, .5f,
				Animation.RELATIVE_TO_SELF, .5f);
		popinDetails.setDuration(DETAILS_DURATION);
		popinDetails.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The panel and its overlay views are hidden only after the shrink ends. The
				// picture is reset to the default before finishSwap gets the index and match.
				activity.findViewById(R.id.match_detail).setVisibility(View.GONE);
				activity.findViewById(R.id.detail_dismiss).setVisibility(View.GONE);
				activity.findViewById(R.id.fade_view).setVisibility(View.GONE);
				((ImageView) activity.findViewById(R.id.match_detail).findViewById(R.id.match_img))
						.setImageResource(R.drawable.profile_pic_default);
				mViewUtil.finishSwap(index, match);
			}
		});
		activity.findViewById(R.id.match_detail).startAnimation(popinDetails);
	}

}
