/*
 * Declares the banner contract: banner kinds, an intent action and extra key for showing one, the
 * slide duration in milliseconds, and toggle and lookup methods.
 */
package com.ixnovio.canwenetwork.banners;

import android.view.View;
import android.view.animation.TranslateAnimation;

public interface IBannerAnimationManager 
{
  public enum eType { INFO, WARNING, ERROR, NO_INTERNET, ANY };
  public final static String SHOW_BANNER_INTENT = "com.ixnovio.canwenetwork.show_banner";
  public final static String KEY_BANNER_TYPE = "BannerType";
  public final static int ANIM_DURATION = 500;

  public TranslateAnimation toggleView(eType type, boolean isVisible);
  public eType getVisibleType();
  public View getViewByType(eType type);
}
