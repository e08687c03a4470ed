package com.ixnovio.canwenetwork;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.ixnovio.canwenetwork.banners.impl.BannerAnimationManager;
import com.ixnovio.canwenetwork.receivers.LogoutReceiver;
import com.ixnovio.canwenetwork.utils.Logger;

/**
 * A heading activity will be any activity utilizing the heading_activity layout.
 */
public abstract class AbstractHeadingActivity extends AbstractBaseActivity {

  /**
   * Built with this activity; registered in onCreate and unregistered in onDestroy.
   */
  protected LogoutReceiver mLogoutReceiver = new LogoutReceiver(this);

  /**
   * Simply sets up the banners and logout receiver.
   */
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The banner and heading views found below exist only in heading_activity, so this must run
    // before any findViewById.
    setContentView(R.layout.heading_activity);

    // The toolbar height becomes the banner animation distance, so banners travel from 0 to this
    // height.
    int height = (int)getResources().getDimension(R.dimen.toolbar_height);
    
    View infoView = findViewById(R.id.info_view);
    View warningView = findViewById(R.id.warning_view);
    View errorView = findViewById(R.id.error_view);
    View noInternetView = findViewById(R.id.no_internet_view);

    // Subclasses get the logout broadcast through this receiver once onCreate has run.
    IntentFilter filter = new IntentFilter("com.ixnovio.canwenetwork.logout_complete");
    this.registerReceiver(mLogoutReceiver, filter);

    // The banner manager is created last, after the content view is set.
    mBannerManager = new BannerAnimationManager(infoView, warningView, errorView, noInternetView, 0, height);
  }

  /**
   * Unregisters the logout receiver. After a logout it has unregistered itself, and unregistering
   * it again is only logged.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();

    try {
      unregisterReceiver(mLogoutReceiver);
    } catch (Exception e) {
      Logger.error("onDestroy", e);
    }
  }

  /**
   * Enables the right button and sets its background.
   * 
   * @param backgroundImage
   */
  protected void enableRightButton(int backgroundImage) {
    View rightBtn = this.findViewById(R.id.right_button);
    rightBtn.setVisibility(View.VISIBLE);

    rightBtn.setBackgroundDrawable(this.getResources().getDrawable(backgroundImage));
  }
}
