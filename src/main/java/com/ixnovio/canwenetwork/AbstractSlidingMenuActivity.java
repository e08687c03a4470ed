package com.ixnovio.canwenetwork;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.ixnovio.canwenetwork.adapters.impl.MenuAdapter;
import com.ixnovio.canwenetwork.animations.ScrollerAnimation;
import com.ixnovio.canwenetwork.banners.impl.BannerAnimationManager;
import com.ixnovio.canwenetwork.model.ISpecialEvent;
import com.ixnovio.canwenetwork.model.IThreadSummary;
import com.ixnovio.canwenetwork.notifications.NotificationsHelper;
import com.ixnovio.canwenetwork.receivers.LogoutReceiver;
import com.ixnovio.canwenetwork.specialevents.ISpecialEventManager;
import com.ixnovio.canwenetwork.specialevents.impl.SpecialEventManager;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.canwenetwork.utils.UIUtil;
import com.google.android.apps.analytics.easytracking.EasyTracker;

import java.util.ArrayList;

/**
 * This is the basic class for all activities containing the heading and sliding menu.
 * NOTE: This assumes sliding_menu_activity is the main layout for the activity.
 */
public class AbstractSlidingMenuActivity extends AbstractBaseActivity implements Animation.AnimationListener {

  protected SlidingDrawer mDrawer;
  protected NotificationsHelper mNotifsHelper;

  protected Button mNotificationButton, mEditButton;
  protected TextView mNotificationInd;

  protected ListView mNotifList;
  protected ProgressBar mNotifsProgress;

  protected View mNotifsHolder, mNotifsPointer;

  public boolean mMenuOpen = false, mIsDrawerAnimating = false;
  protected boolean mEditing = false;
  private View mMainOverlay;

  private GestureDetector mDetector;
  /**
   * Null until a scroll, and again once the finger lifts; true means the last scroll moved right
   * (distanceX < 0), and it is used as the drawer's open or close target when the finger lifts.
   */
  private Boolean mLastScrollDirection = null;
  private Boolean mScrolling = false;

  protected Boolean mDisplayNotifications = true;

  protected LogoutReceiver mLogoutReceiver = new LogoutReceiver(this);

  /**
   * When a special event has been viewed, rechecks for new menu items and reinitializes the menu
   * adapter.
   */
  private BroadcastReceiver mEventViewedReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context c, Intent i) {
      checkForNewMenuItems();

      ListView list = (ListView) findViewById(R.id.menu_list);
      ((MenuAdapter) list.getAdapter()).initMenu();
    }
  };

  /**
   * Basically just passes the motion event on to the gesture detector, and stops drawer scrolling
   * appropriately.
   */
  private View.OnTouchListener mMainOverlayTouchListener = new View.OnTouchListener() {

    @Override
    public boolean onTouch(View v, android.view.MotionEvent event) {

      try {
        // && binds tighter than ||, so this reads as: UP after any scroll direction was recorded,
        // or CANCEL while scrolling. Either way the drawer snaps to the last direction.
        if (mLastScrollDirection != null && event.getAction() == MotionEvent.ACTION_UP
            || event.getAction() == MotionEvent.ACTION_CANCEL && mScrolling) {
          // With CANCEL and no recorded direction, mLastScrollDirection is null, so unboxing it
          // throws; the catch below only logs this.
          snapDrawer(mLastScrollDirection);

          mScrolling = false;
          // so that a later plain tap is left to the click handler
          mLastScrollDirection = null;

        } else {
          mDetector.onTouchEvent(event);
        }

      } catch (Exception e) {
        Logger.error("", e);
      }

      // Returns false so the overlay's click handler, onOverlayClick, still receives the touch.
      return false;
    }
  };

  /**
   * Listener responsible for scrolling the drawer through the overlay.
   */
  private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() {

    private float startX = 0;
    private boolean mScrolledLastFrame = false;

    @Override
    public boolean onDown(MotionEvent e) {
      startX = e.getX();
      return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      mScrolling = true;

      // A positive scrollX would push the drawer past its closed position, so it is clamped back
      // to 0.
      if (mDrawer.getScrollX() > 0) {
        mDrawer.scrollTo(0, 0);
      }

      // Drawer movement is applied only on every other onScroll call, since mScrolledLastFrame
      // flips each time.
      if (!mScrolledLastFrame) {
        // Distance comes from the finger's position at the last applied step (or onDown), since
        // scrollBy adds to the offset. For example, 300 then and 200 now gives scrollBy(100).
        final float stepDistanceX = startX - e2.getX();
        startX = e2.getX();

        // The drawer only follows the finger while it is already scrolled open (negative scrollX).
        if (mDrawer.getScrollX() < 0) {
          mDrawer.scrollBy((int) stepDistanceX, 0);
        }

        mLastScrollDirection = distanceX < 0;
      }

      mScrolledLastFrame = !mScrolledLastFrame;

      return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      return false;
    }
  };

  /**
   * Will just perform various initialization tasks on the activity: menu, notifications, overlay
   * gestures, receivers and banners.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    try {
      setContentView(R.layout.sliding_menu_activity);

      mDrawer = (SlidingDrawer) findViewById(R.id.SlidingDrawer);
      // The drawer is opened at once; the menu itself is shown or hidden by scrolling mDrawer
      // horizontally.
      mDrawer.open();

      initializeMenu();

      mNotificationButton = (Button) findViewById(R.id.notifications);
      mNotificationInd = (TextView) findViewById(R.id.notifications_ind);

      UIUtil.setFont((TextView) findViewById(R.id.notifs_label), UIUtil.CWNFont.NEVIS, this);
      mEditButton = (Button) findViewById(R.id.edit_button);

      // MyProfileActivity gets no NotificationsHelper. If mDisplayNotifications stays true,
      // onResume and the back key then throw, and the errors are only logged.
      if (!(this instanceof MyProfileActivity)) {
        mNotifsHelper = new NotificationsHelper(this, (ListView) findViewById(R.id.notif_list),
            findViewById(R.id.notifs_container), mNotificationInd);
      }

      mMainOverlay = findViewById(R.id.main_content_overlay);

      mDetector = new GestureDetector(this, mGestureListener);

      mMainOverlay.setOnTouchListener(mMainOverlayTouchListener);

      IntentFilter filter = new IntentFilter("com.ixnovio.canwenetwork.logout_complete");
      this.registerReceiver(mLogoutReceiver, filter);

      IntentFilter specialEventViewedFilter = new IntentFilter(
          "com.ixnovio.canwenetwork.SpecialEventViewed");
      // Unregistered in onDestroy, as mLogoutReceiver, registered above, is.
      this.registerReceiver(mEventViewedReceiver, specialEventViewedFilter);

      checkForNewMenuItems();

      EasyTracker.getTracker().setContext(this);

      Logger.debug("height: " + getResources().getDimension(R.dimen.toolbar_height));

      // Every statement runs inside one try, so an early failure here leaves mBannerManager null,
      // and later banner calls throw.
      mBannerManager = new BannerAnimationManager(findViewById(R.id.info_banner), findViewById(R.id.warning_banner),
          findViewById(R.id.error_banner), findViewById(R.id.no_internet_banner), 0, (int) getResources()
              .getDimension(R.dimen.toolbar_height));

    } catch (Exception error) {
      Logger.error("AbstractSlidingMenuActivity_onCreate", error);
    }
  }

  /**
   * Refetches notifications, hides the notifications view and registers the new message receiver.
   */
  @Override
  public void onResume() {
    super.onResume();

    try {
      if (mDisplayNotifications) {
        mNotifsHelper.refetchNotifications();

        if (mNotifsHelper.isVisible()) {
          mNotifsHelper.toggleNotificationsView();
        }
      }

      // Registered on each resume and unregistered in onPause, so new-message broadcasts are
      // handled only while the activity is in the foreground.
      IntentFilter newMessageFilter = new IntentFilter(GCMIntentService.MESSAGE_RECEIVED);
      registerReceiver(mNewMessageReceiver, newMessageFilter);

    } catch (Exception error) {
      Logger.error("onResume", error);
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    try {
      unregisterReceiver(mNewMessageReceiver);
    } catch (Exception error) {
      Logger.error("onPause", error);
    }
  }

  protected void onStart() {
    super.onStart();

    EasyTracker.getTracker().trackActivityStart(this);
  }

  protected void onStop() {
    super.onStop();

    EasyTracker.getTracker().trackActivityStop(this);
  }

  @Override
  public void onBackPressed() {
    try {
      // The back key first closes the menu, then the notifications panel, and only then finishes
      // the activity.
      if (mMenuOpen) {
        onMenuClick(null);

      } else if (mDisplayNotifications && mNotifsHelper.isVisible()) {
        mNotifsHelper.toggleNotificationsView();

      } else {
        finish();
      }
    } catch (Exception e) {
      Logger.error("", e);
    }
  }

  /**
   * Unregisters the special event viewed receiver and the logout receiver. After a logout the
   * logout receiver has unregistered itself, and unregistering it again is only logged.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();

    try {
      unregisterReceiver(mEventViewedReceiver);
      unregisterReceiver(mLogoutReceiver);
    } catch (Exception e) {
      Logger.error("onDestroy", e);
    }
  }

  /**
   * Checks if we have special events, so if there are new ones they will be highlighted.
   */
  private void checkForNewMenuItems() {
    try {
      SpecialEventManager manager = new SpecialEventManager(this);

      manager.getEvents(new ISpecialEventManager.IGetEventsCallback() {

        @Override
        public void callback(ArrayList<ISpecialEvent> events) {
          boolean newEvents = false;

          for (ISpecialEvent event : events) {
            // One new event is enough to light the menu glow.
            if (event.getIsNew()) {
              newEvents = true;
              break;
            }
          }

          View menuButtonGlow = findViewById(R.id.menu_button_glow);

          if (newEvents) {
            menuButtonGlow.setBackgroundResource(R.drawable.nav_bar_menu_glow_states);

            menuButtonGlow.startAnimation(UIUtil.getGlowAnimation(AbstractSlidingMenuActivity.this));
          } else {
            menuButtonGlow.setBackgroundResource(android.R.color.transparent);
            menuButtonGlow.clearAnimation();
          }
        }
      });

    } catch (Exception e) {
      Logger.error("checkForNewMenuItems", e);
    }
  }

  /**
   * Opens the event details or the profile of the other user in the tagged thread. For use in the
   * notifications view.
   * 
   * @param v
   */
  public void imageClick(View v) {
    try {
      IThreadSummary thread = (IThreadSummary) v.getTag();

      if (thread.getOtherUser().getEvent_id() != null) {
        Intent i = new Intent(this, EventDetailsActivity.class);

        i.putExtra("EventId", thread.getOtherUser().getEvent_id());

        startActivity(i);

      } else {
        Intent i = new Intent(this, ProfileActivity.class);

        i.putExtra("user_id", thread.getOtherUser().getId());

        startActivity(i);
      }
    } catch (Exception e) {
      Logger.error("imageClick", e);
    }
  }

  /**
   * Intercepts MENU key presses, opens/closes the drawer.
   */
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // Returns true for every key, so the super result is ignored and every key-up is treated as
    // consumed.
    super.onKeyUp(keyCode, event);

    if (keyCode == KeyEvent.KEYCODE_MENU) {
      onMenuClick(null);
    }

    return true;
  }

  /**
   * Sets up the menu list.
   */
  private void initializeMenu() {
    try {
      final ListView list = (ListView) findViewById(R.id.menu_list);
      final MenuAdapter adapter = new MenuAdapter(this);

      list.setAdapter(adapter);

      list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

          // Resets the drawer to closed without animating, before the next activity starts.
          mDrawer.scrollTo(0, 0);

          mMenuOpen = false;

          mMainOverlay.setVisibility(View.GONE);

          Intent i = adapter.getItem(position).getIntent(AbstractSlidingMenuActivity.this);

          // CLEAR_TOP together with SINGLE_TOP reuses an existing instance of the target activity
          // instead of stacking a duplicate.
          i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

          AbstractSlidingMenuActivity.this.startActivity(i);
        }
      });
    } catch (Exception error) {
      Logger.error("intializeMap", error);
    }
  }

  /**
   * Handles updating the notification panel.
   */
  protected void handleNewMessage() {
    if (mDisplayNotifications) {
      mNotifsHelper.refetchNotifications();
    }
  }

  /**
   * Toggles the menu drawer.
   * 
   * @param v
   */
  public void onMenuClick(View v) {
    // Taps made while the drawer is animating are ignored.
    if (!mIsDrawerAnimating) {
      snapDrawer(!mMenuOpen);
    }
  }

  /**
   * Opens/closes the drawer.
   * 
   * @param open
   */
  public void snapDrawer(boolean open) {
    if (!mIsDrawerAnimating) {
      // scrollX is 0 when closed and negative when open; the fully open offset is -(screen width -
      // menu button width).
      int scrollDistance = mDrawer.getScrollX();

      if (open) {
        // The drawer is dragged beyond the fully open offset, so it jumps to that offset without
        // animating.
        if (Math.abs(scrollDistance) > getResources().getDisplayMetrics().widthPixels

        - findViewById(R.id.menu_button).getWidth()) {

          int scrollTo = -1 * (getResources().getDisplayMetrics().widthPixels - findViewById(
              R.id.menu_button).getWidth());

          mDrawer.scrollTo(scrollTo, 0);

          mMenuOpen = open;

          return;
        }

        // Converts the current offset into the distance still to cover. For example, with width
        // 480, button 80 and scrollX -100, this gives 300.
        scrollDistance += getResources().getDisplayMetrics().widthPixels
            - findViewById(R.id.menu_button).getWidth();
      }

      ScrollerAnimation animation = new ScrollerAnimation(mDrawer, open, Math.abs(scrollDistance),
          findViewById(R.id.menu_button), findViewById(R.id.menu_layout), this);

      mDrawer.startAnimation(animation);

      // mMenuOpen changes as soon as the animation starts; onAnimationEnd uses it to show or hide
      // the overlay.
      mMenuOpen = open;
    }
  }

  /**
   * Will animate the notifications window.
   * 
   * @param v
   */
  public void onNotificationsClick(View v) {
    try {
      mNotifsHelper.toggleNotificationsView();
    } catch (Exception e) {
      Logger.error("onNoticationsClick", e);
    }
  }

  /**
   * Basically just closes the menu when the overlay is clicked.
   * 
   * @param v
   */
  public void onOverlayClick(View v) {
    snapDrawer(false);
  }

  private BroadcastReceiver mNewMessageReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      handleNewMessage();
    }
  };

  @Override
  public void onAnimationEnd(Animation animation) {
    mIsDrawerAnimating = false;

    // The overlay is visible only while the menu is open, so touches on it can drag or close the
    // drawer.
    mMainOverlay.setVisibility(!mMenuOpen ? View.GONE : View.VISIBLE);
  }

  @Override
  public void onAnimationRepeat(Animation animation) {
  }

  @Override
  public void onAnimationStart(Animation animation) {
    mIsDrawerAnimating = true;
  }
}
