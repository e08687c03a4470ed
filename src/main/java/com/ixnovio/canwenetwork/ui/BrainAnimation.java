/*
 * Drives a looping busy indicator inside a given layout. show fades the layout in and, once the
 * fade ends, sets three gear images and an outer circle rotating forever. hide stops those
 * rotations, plays a FillAnimation on a FillArc view, then fades the whole layout out, hides it
 * and calls the supplied Callback. Views and rotation animations are looked up and built lazily on
 * the first show. mGearsStarted records whether the rotations were ever started, so hide skips the
 * cancel when they were not, including when init has not run.
 */
package com.ixnovio.canwenetwork.ui;

import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixnovio.canwenetwork.R;
import com.ixnovio.canwenetwork.utils.Logger;

public class BrainAnimation {
	
    /**
    * Called when the hide animation has finished.
    */
    public interface Callback {
        void onCallback();
    }
    
    /**
     * Root layout that holds the gear, outer_circle and inner_circle views, and is itself faded in
     * and out.
     */
    private RelativeLayout mAnimationLayout;
 
    private Context mContext;
    private ImageView mGear1;
    private ImageView mGear2;
    private ImageView mGear3;
    private Animation mGearAnim1;
    private Animation mGearAnim2;
    private Animation mGearAnim3;
    private Animation mOuterCircleAnim;
    /**
     * All durations are in milliseconds; each gear and outer-circle rotation cycle takes
     * GEARS_DURATION, which is 5000 ms.
     */
    private static final int POPOUT_ANIM_DURATION = 1000;
    private static final int GEARS_DURATION = 5000;
    private static final int FILL_DURATION = 1000;
    private static final int FADE_DURATION = 1000;
    
    private Boolean mGearsStarted = false;
 
    public BrainAnimation(Context context, RelativeLayout layout) {
        mContext = context;
        mAnimationLayout = layout;
    }
 
    private void init() {
    	
        mGear1 = (ImageView)mAnimationLayout.findViewById(R.id.gear1);
        mGear2 = (ImageView)mAnimationLayout.findViewById(R.id.gear2);
        mGear3 = (ImageView)mAnimationLayout.findViewById(R.id.gear3);
    	
			// Gear 1 turns clockwise from 0 to 359 degrees about its own center (0.5, 0.5 relative
			// to itself) every 5000 ms, repeated forever; the linear interpolator keeps the speed
			// even across repeats.
			mGearAnim1 = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			mGearAnim1.setDuration(GEARS_DURATION);
			mGearAnim1.setInterpolator(mContext, android.R.anim.linear_interpolator);
			mGearAnim1.setRepeatCount(Animation.INFINITE);
			
			// Gears 2 and 3 turn the opposite way, counter-clockwise, at the same speed.
			mGearAnim2 = new RotateAnimation(0, -359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			mGearAnim2.setDuration(GEARS_DURATION);
			mGearAnim2.setInterpolator(mContext, android.R.anim.linear_interpolator);
			mGearAnim2.setRepeatCount(Animation.INFINITE);
			
			mGearAnim3 = new RotateAnimation(0, -359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			mGearAnim3.setDuration(GEARS_DURATION);
			mGearAnim3.setInterpolator(mContext, android.R.anim.linear_interpolator);
			mGearAnim3.setRepeatCount(Animation.INFINITE);
			
			// The outer circle turns only 60 degrees per 5000 ms and, in the default restart mode,
			// jumps back to 0 at each repeat.
			mOuterCircleAnim = new RotateAnimation(0, 60, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			mOuterCircleAnim.setDuration(GEARS_DURATION);
			mOuterCircleAnim.setInterpolator(mContext, android.R.anim.linear_interpolator);
			mOuterCircleAnim.setRepeatCount(Animation.INFINITE);
			
    }
    
    public void show() {
    		
        // mGear1 stays null until init runs, so views and animations are built only on the first
        // show.
        if(mGear1 == null){
        		init();
        }
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f , 1.0f ) ;
        fadeIn.setDuration(FADE_DURATION);
        fadeIn.setAnimationListener( new Animation.AnimationListener() {
			
        		public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			
			// The gears start only after the 1000 ms fade-in completes.
			public void onAnimationEnd(Animation animation) {
				startGearsAnimation();
			}
        }) ;
        mAnimationLayout.startAnimation(fadeIn);
    }
    
    public void hide (final Callback callback){
    		
    		// Cancelling is skipped when the gears never started, for example if hide runs before
    		// the fade-in from show has ended.
    		if(mGearsStarted){
    			mGearAnim1.cancel();
    			mGearAnim2.cancel();
    			mGearAnim3.cancel();
    			mOuterCircleAnim.cancel();
    		}    		
    		
    		final FillArc fillArc = (FillArc) mAnimationLayout.findViewById(R.id.inner_circle);
    		// setLayerType exists only from Honeycomb on; on those versions the fill arc is drawn
    		// in a software layer with an anti-aliasing paint.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    			fillArc.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint(Paint.ANTI_ALIAS_FLAG));    			
    		}
    		fillArc.setVisibility(View.VISIBLE);
    	
        // FillAnimation is an inner class of FillArc, so it is created through this fillArc
        // instance, with the arguments 0, 360 and FILL_DURATION.
        final FillArc.FillAnimation fillAnim = fillArc.new FillAnimation(0, 360, FILL_DURATION);

        fillAnim.setAnimationListener(new Animation.AnimationListener() {
			
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				
				Animation fade = new AlphaAnimation( 1.0f, 0.0f ) ;
				fade.setDuration(FADE_DURATION);
				Logger.debug("starting fade out ");

				// The listener is attached after startAnimation, yet it still gets the end event,
				// because a view animation only runs on a later drawing pass.
				mAnimationLayout.startAnimation(fade);
				fade.setAnimationListener(new Animation.AnimationListener() {
					
					public void onAnimationStart(Animation animation) {}
					public void onAnimationRepeat(Animation animation) {}
					public void onAnimationEnd(Animation animation) {

						// Both views are hidden once fully transparent, and then the caller is
						// told the hide is done; callback must not be null.
						fillArc.setVisibility(View.GONE);
						mAnimationLayout.setVisibility(View.GONE);
						callback.onCallback();
					}
				});

			}
		});
        fillArc.startAnimation(fillAnim);

    }
    
    private void popoutGears() {
        Animation outAnim1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0f,  Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0f);
        outAnim1.setDuration(POPOUT_ANIM_DURATION);
        Animation outAnim2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.5f, Animation.RELATIVE_TO_SELF, 0f,  Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0f);
        outAnim2.setDuration(POPOUT_ANIM_DURATION);
        Animation outAnim3 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.23f, Animation.RELATIVE_TO_SELF, 0f,  Animation.RELATIVE_TO_SELF, -0.23f, Animation.RELATIVE_TO_SELF, 0f);
        outAnim3.setDuration(POPOUT_ANIM_DURATION);
        mGear1.startAnimation(outAnim1);
        mGear1.setVisibility(View.VISIBLE);
        mGear2.startAnimation(outAnim2);
        mGear2.setVisibility(View.VISIBLE);
        mGear3.startAnimation(outAnim3);
        mGear3.setVisibility(View.VISIBLE);
    	
        outAnim3.setAnimationListener( new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			
			public void onAnimationEnd(Animation animation) {
				startGearsAnimation();
			}
        });
    }
    
    /**
     * This is where the fade-in ends up; it marks the gears as started so hide knows to cancel
     * them. The outer circle view is looked up again on each call.
     */
    private void startGearsAnimation() {
        mGear1.startAnimation(mGearAnim1);
        mGear2.startAnimation(mGearAnim2);
        mGear3.startAnimation(mGearAnim3);
    	mGearsStarted=true;
    	
        View outerCircle = mAnimationLayout.findViewById(R.id.outer_circle);
      outerCircle.startAnimation(mOuterCircleAnim);
			
    }

}
