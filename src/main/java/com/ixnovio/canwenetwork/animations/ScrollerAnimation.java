/*
 * Scrolls a SlidingDrawer's content by a set distance in steps, using a zero-length animation
 * whose repeat callbacks do the moving instead of any interpolated transform. The constructor
 * turns the distance into a count of 120-pixel steps. Each onAnimationRepeat scrolls one step. The
 * start and end callbacks disable and then re-enable the toggle button, show or hide the menu
 * view, and then pass the event on to the caller's listener.
 */
package com.ixnovio.canwenetwork.animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.SlidingDrawer;

import com.ixnovio.canwenetwork.utils.Logger;

public class ScrollerAnimation extends Animation implements Animation.AnimationListener
{
  private static double STEP_SIZE = 120;

  private Animation.AnimationListener mListener;
  private View mToggleButton;
  private View mMenuView;
  private boolean mOpen;
  private int mScrollDistance;
  private SlidingDrawer view;

  public ScrollerAnimation(SlidingDrawer view, boolean open, int scrollDistance, View toggleButton, View menuView, Animation.AnimationListener listener)
  {
    this.view = view;
    this.mOpen = open;
    this.mScrollDistance = scrollDistance;
    this.mToggleButton = toggleButton;
    this.mMenuView = menuView;
    this.mListener = listener;

    setDuration(0);
    // Example: 300 px gives ceil(2.5) = 3 repeats, which scroll 120, 120 and then the remaining
    // 60.
    int repeat = (int)Math.ceil(scrollDistance/STEP_SIZE);
    Logger.debug("distance: "+scrollDistance+" repeat: "+repeat);
    setRepeatCount(repeat);
    setFillAfter(true);
    setInterpolator(new DecelerateInterpolator());
    setAnimationListener(this);
    setStartTime(Animation.START_ON_FIRST_FRAME);
  }

  public void onAnimationStart(Animation animation) 
  {
    mToggleButton.setEnabled(false);
    if(mOpen && mMenuView != null)
    {
      mMenuView.setVisibility(View.VISIBLE);
    }

    mListener.onAnimationStart(animation);
  }

  public void onAnimationEnd(Animation animation) 
  {
    mToggleButton.setEnabled(true);
    if(!mOpen && mMenuView != null)
    {
      mMenuView.setVisibility(View.GONE);
    }
    mListener.onAnimationEnd(animation);
  }

  public void onAnimationRepeat(Animation animation) 
  {
    // The last step takes only what is left, so the total scrolled equals the requested distance
    // exactly.
    int scrollBy = (mScrollDistance < (int)STEP_SIZE) ? mScrollDistance : (int)STEP_SIZE;
    // Opening scrolls by a negative x and closing by a positive one.
    int multiplier = mOpen ? -1 : 1;
    view.scrollBy(multiplier *  scrollBy, 0);
    mScrollDistance -= scrollBy;
  }
}
