/*
 * Slides one of four banner views in or out with a vertical TranslateAnimation and records at most
 * one banner as visible. toggleView either starts the animation at once or queues it while another
 * is running. When an animation ends, its ToggleAnimationListener moves the view's top margin to
 * the final position, updates mVisibleType, clears mIsAnimating and drains the queue.
 * mVisibleType, mIsAnimating and mAnimationQueue are state shared by toggleView, the listener and
 * the handleQueued methods.
 */
package com.ixnovio.canwenetwork.banners.impl;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.ixnovio.canwenetwork.banners.IBannerAnimationManager;
import com.ixnovio.canwenetwork.utils.Logger;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Queues and plays the show/hide animations of the banner views.
 */
public class BannerAnimationManager implements IBannerAnimationManager
{
  private View mInfoView;
  private View mWarningView;
  private View mErrorView;
  private View mNoInternetView;
  /**
   * The head entry is only peeked at first. A show request waiting for another banner to hide
   * stays at the head until that hide ends.
   */
  private Queue<AnimationHolder> mAnimationQueue = new LinkedList<AnimationHolder>();
  /**
   * Set to true just before an animation starts and false in onAnimationEnd. While it is true,
   * toggleView queues requests instead of starting them.
   */
  private boolean mIsAnimating = false;
  /**
   * When false, a finished animation stays on its view, and with fillAfter the view stays at its
   * translated position.
   */
  private boolean mClearAnimation = true;
  /**
   * Null while no banner is shown. It is written only when an animation ends.
   */
  private eType mVisibleType;
  /**
   * Top margins, in pixels, for the hidden and shown positions. Example: from -50 to 0 gives a
   * show translation of +50 and a hide translation of -50.
   */
  private int mAnimateFrom;
  private int mAnimateTo;

  public BannerAnimationManager(View infoView, View warningView, View errorView, View noInternetView, int animateFrom, int animateTo)
  {
    Logger.debug("new BannerAnimationManager...");
    mInfoView = infoView;
    mWarningView = warningView;
    mErrorView = errorView;
    mNoInternetView = noInternetView;
    mAnimateTo = animateTo;
    mAnimateFrom = animateFrom;
  }

  public BannerAnimationManager(View infoView, View warningView, View errorView, View noInternetView, int animateFrom, int animateTo, boolean clearAnimation)
  {
    this(infoView, warningView, errorView, noInternetView, animateFrom, animateTo);
    mClearAnimation = clearAnimation;
  }

  public TranslateAnimation toggleView(eType type, boolean isVisible)
  {
    TranslateAnimation anim = null;
    try
    {
      Logger.debug("toggleView: "+isVisible);

      int multiplier = 1;

      if(!isVisible)
      {
        multiplier = -1;
      }

      // The animation is built and returned even when a branch below neither starts nor queues it.
      anim = new TranslateAnimation(0,0,0, multiplier * (mAnimateTo-mAnimateFrom));
      anim.setAnimationListener(new ToggleAnimationListener(type, isVisible));
      anim.setDuration(ANIM_DURATION);
      anim.setFillAfter(true);

      Logger.debug("mVisibleType: "+mVisibleType+" type: "+type);

      // If nothing is running, a hide with nothing visible, or a show of the banner already
      // visible, matches no branch and is dropped.
      if(mIsAnimating)
      {
        Logger.debug("queueing the shit outta that shit");
        mAnimationQueue.add(new AnimationHolder(anim, type, isVisible));
      }
      else if((mVisibleType != null) || !isVisible)
      {
        if((mVisibleType != null) && (mVisibleType.equals(type)) && !isVisible)
        {
          mIsAnimating = true;
          getViewByType(type).startAnimation(anim);
        }
        else if((mVisibleType != null) && type.equals(IBannerAnimationManager.eType.ANY) && !isVisible)
        {
          // An ANY hide is redirected to the visible type, which builds and starts a new animation
          // for that view.
          toggleView(mVisibleType, isVisible);
        }
        else if((mVisibleType != null) && !mVisibleType.equals(type) && isVisible)
        {
          // A NO_INTERNET banner is not replaced, and an ANY show does nothing.
          if(!mVisibleType.equals(IBannerAnimationManager.eType.NO_INTERNET) && !type.equals(IBannerAnimationManager.eType.ANY))
          {
            // This hide sets mIsAnimating, so the show call on the next line is queued and plays
            // after the hide ends.
            toggleView(mVisibleType, false);

            toggleView(type, isVisible);
          }
        }
      }
      else
      {
        mIsAnimating = true;
        getViewByType(type).startAnimation(anim);
      }
    }
    catch(Exception ex)
    {
      Logger.error("toggleView", ex);
    }
    return anim;
  }

  public IBannerAnimationManager.eType getVisibleType()
  {
    return mVisibleType;
  }

  public View getViewByType(eType type)
  {
    // ANY has no case and maps to null, so callers must resolve ANY to a real type before using
    // the view.
    View toReturn = null;
    switch(type)
    {
      case INFO:
        toReturn = mInfoView;
        break;
      case WARNING:
        toReturn = mWarningView;
        break;
      case ERROR:
        toReturn = mErrorView;
        break;
      case NO_INTERNET:
        toReturn = mNoInternetView;
        break;
    }
    return toReturn;
  }

  private void handleQueuedAnimations()
  {
    Logger.debug("handleQueuedAnimations: "+mVisibleType);
    if(!mAnimationQueue.isEmpty())
    {
      AnimationHolder holder = mAnimationQueue.peek();
      Logger.debug("ruh roh not empty?! "+mAnimationQueue.size()+" - "+holder.mType+" - "+holder.mShow);
      if(holder.mShow)
      {
        handleQueuedShowAnimation(holder);
      }
      else
      {
        handleQueuedHideAnimation(holder);
      }
    }
  }

  private void handleQueuedShowAnimation(AnimationHolder holder)
  {
    try
    {
      Logger.debug("gots a show request");
      if(mVisibleType != null)
      {
        // The show is discarded if its banner is already up or if NO_INTERNET is showing, and the
        // next entry is handled.
        if(mVisibleType.equals(holder.mType) || mVisibleType.equals(IBannerAnimationManager.eType.NO_INTERNET))
        {
          Logger.debug("hmmmmm");
          mAnimationQueue.poll();
          handleQueuedAnimations();
        }
        else
        {
          Logger.debug("Force toggling from dequeue");
          // The show entry stays queued. When this hide ends, the listener drains the queue again,
          // finds nothing visible, and starts the show.
          toggleView(mVisibleType, false);
        }
      }
      else
      {
        Logger.debug("no visible type, so just show the shit outta that shit");
        mAnimationQueue.poll();
        mIsAnimating = true;
        holder.mView.startAnimation(holder.mAnimation);
      }
    }
    catch(Exception ex)
    {
      Logger.error("", ex);
    }
  }

  private void handleQueuedHideAnimation(AnimationHolder holder)
  {
    try
    {
      Logger.debug("we gots a hide request in the queue. VisibleType: "+mVisibleType+" - "+holder.mType);
      // A hide entry is always removed, whether it plays or is skipped.
      mAnimationQueue.poll();
      if((mVisibleType != null) && mVisibleType.equals(holder.mType))
      {
        //ITS ON
        mIsAnimating = true;
        holder.mView.startAnimation(holder.mAnimation);
      }
      else if((mVisibleType != null) && holder.mType.equals(IBannerAnimationManager.eType.ANY) && mVisibleType != IBannerAnimationManager.eType.NO_INTERNET)
      {
        mIsAnimating = true;
        getViewByType(mVisibleType).startAnimation(holder.mAnimation);
      }
      else
      {
        // A hide for a banner that is not visible is skipped, and the queue continues.
        handleQueuedAnimations();
      }
    }
    catch(Exception ex)
    {
      Logger.error("", ex);
    }
  }

  private class ToggleAnimationListener implements Animation.AnimationListener
  {
    public eType mType;
    public View mView;
    public boolean mShow;

    public ToggleAnimationListener(eType type, boolean show)
    {
      System.out.println("create animation listener");
      mShow = show;
      mView = getViewByType(type);
      mType = type;
    }

    public void onAnimationEnd(Animation animation)
    {
      try
      {
        Logger.debug("onAnimationEnd: "+mShow);
        //An ANY hide applies to whichever banner is currently visible
        if(mType.equals(IBannerAnimationManager.eType.ANY) && !mShow && (mVisibleType != null))
        {
          mView = getViewByType(mVisibleType);
          mType = mVisibleType;
        }
        RelativeLayout.LayoutParams params = 
          (RelativeLayout.LayoutParams)mView.getLayoutParams();
        // The margin is moved to the final position, so the view stays put once the translation is
        // cleared. A show ends at mAnimateTo and a hide at mAnimateFrom.
        params.setMargins(0, mShow ? mAnimateTo : mAnimateFrom, 0, 0);
        mView.setLayoutParams(params);

        if(mClearAnimation)
        {
          mView.clearAnimation();
        }
        // The type is recorded only after a show. A hide clears it.
        mVisibleType = mShow ? mType : null;

        Logger.debug("mVisibleType: "+mVisibleType);
        // The busy flag is cleared before draining, so the next queued animation can start from
        // inside this callback.
        mIsAnimating = false;
        handleQueuedAnimations();
      }
      catch(Exception ex)
      {
        Logger.error("", ex);
      }
    }

    public void onAnimationRepeat(Animation animation)
    {
      //Not implementing this...?
    } 

    public void onAnimationStart(Animation animation)
    {
      Logger.debug("animation start - "+mType+" - "+mShow);
    }
  }

  /**
   * Stores a deferred toggle. The view is looked up when it is queued, so ANY gets a null view
   * here and is resolved when dequeued.
   */
  private class AnimationHolder
  {
    public Animation mAnimation;
    public View mView;
    public eType mType;
    public boolean mShow;

    public AnimationHolder(Animation anim, eType type, boolean show)
    {
      mAnimation = anim;
      mView = getViewByType(type);
      mType = type;
      mShow = show;

      Logger.debug("AnimationHolder: "+mShow);
    }
  }
}
