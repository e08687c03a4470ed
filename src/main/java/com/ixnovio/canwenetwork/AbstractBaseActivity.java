package com.ixnovio.canwenetwork;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnovio.canwenetwork.banners.IBannerAnimationManager;
import com.ixnovio.canwenetwork.network.IRequest;
import com.ixnovio.canwenetwork.network.IRequestSender;
import com.ixnovio.canwenetwork.network.impl.AbstractRequestHandler;
import com.ixnovio.canwenetwork.network.impl.RequestSender;
import com.ixnovio.canwenetwork.utils.Logger;
import com.google.android.maps.MapActivity;

import java.util.LinkedList;
import java.util.Queue;

/**
 * All CWN Activities should ideally be subclasses of this class.
 */
public abstract class AbstractBaseActivity extends MapActivity {

  /**
   * When true, the INFO banner is shown as soon as the window is attached, so a subclass that does
   * not load on start should clear it before then.
   */
  protected boolean mShowLoadingBanner = true;

  /**
   * FIFO queue, so resendFailedRequests resends requests in the order they failed; a request
   * queued twice is sent twice.
   */
  protected Queue<RequestHolder> mFailedRequests = new LinkedList<RequestHolder>();

  /**
   * Subclasses may use this field to manipulate messages being displayed in the banners.
   */
  public IBannerAnimationManager mBannerManager;

  protected boolean mConnectivityReceiverRegistered = false;

  /**
   * Pairs a failed request with the handler that must receive its response when it is resent.
   */
  protected class RequestHolder {
    public IRequest mRequest;
    public AbstractRequestHandler mHandler;

    public RequestHolder(IRequest request, AbstractRequestHandler handler) {
      mRequest = request;
      mHandler = handler;
    }
  }

  /**
   * Cleans up some stuff (unregisters receivers).
   */
  public void onDestroy() {
    super.onDestroy();

    // The flag guards against unregistering a receiver that was never registered, which would
    // throw.
    if (mConnectivityReceiverRegistered) {
      unregisterReceiver(mConnectivityReceiver);
    }
  }

  /**
   * Will queue failed requests.
   * 
   * @param request
   * @param handler
   */
  public void queueFailedRequest(IRequest request, AbstractRequestHandler handler) {
    Logger.debug("queueing Failed Request: " + request.getClass().getName());
    mFailedRequests.add(new RequestHolder(request, handler));
  }

  /**
   * Animates the error banner away.
   * 
   * @param v
   */
  public void onErrorBannerClick(View v) {
    try {
      mBannerManager.toggleView(IBannerAnimationManager.eType.ERROR, false);
      resendFailedRequests();
    } catch (Exception e) {
      Logger.error("onErrorBannerClick", e);
    }
  }

  /**
   * Resends all failed requests.
   */
  public void resendFailedRequests() {
    // One sender serves every queued request; the queue is emptied as it is sent, so a request
    // that fails again must be queued again by its handler.
    IRequestSender sender = new RequestSender();

    while (!mFailedRequests.isEmpty()) {
      RequestHolder holder = mFailedRequests.poll();
      // Shows the INFO banner for each resent request; nothing happens when the queue is empty.
      mBannerManager.toggleView(IBannerAnimationManager.eType.INFO, true);

      Logger.debug("Resending " + holder.mRequest.getClass().getName());

      sender.send(holder.mRequest, holder.mHandler, this);
    }
  }

  /**
   * Animates a banner away.
   * 
   * @param v
   */
  public void onBannerClick(View v) {
    try {
      // The clicked view's tag must hold the exact name of an eType constant; any other tag, or no
      // tag, throws and is only logged.
      IBannerAnimationManager.eType type = (IBannerAnimationManager.eType.valueOf(v.getTag()
          .toString()));

      mBannerManager.toggleView(type, false);
    } catch (Exception e) {
      Logger.error("onBannerClick", e);
    }
  }

  /**
   * Inflates a layout into the main contents of the activity.
   * 
   * @param layout
   */
  protected void setMainContent(int layout) {
    try {
      LinearLayout parent = (LinearLayout) findViewById(R.id.main_content);

      this.getLayoutInflater().inflate(layout, parent);
    } catch (Exception error) {
      Logger.error("setMainContent", error);
    }
  }

  /**
   * Sets the header title.
   * 
   * @param header
   */
  protected void setHeader(String header) {
    ((TextView) findViewById(R.id.heading)).setText(header);
  }

  /**
   * Well this will register the connectivity receiver.
   */
  public void registerConnectivityReceiver() {
    // The flag is set before registering, so onDestroy unregisters whenever this method has been
    // called.
    mConnectivityReceiverRegistered = true;

    registerReceiver(mConnectivityReceiver, new IntentFilter(
        ConnectivityManager.CONNECTIVITY_ACTION));
  }

  protected BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Logger.debug("connectivity broadcast");
      onReceivedInternets();
    }
  };

  public void onAttachedToWindow() {
    super.onAttachedToWindow();

    // mBannerManager must be set by then, normally in a subclass's onCreate, or this throws.
    if (mShowLoadingBanner) {
      mBannerManager.toggleView(IBannerAnimationManager.eType.INFO, true);
    }
  }

  protected boolean isRouteDisplayed() {
    return false;
  }

  /**
   * Fired by the connectivity broadcast; once connected, hides the no-internet banner and resends
   * failed requests.
   */
  protected void onReceivedInternets() {
    try {
      ConnectivityManager con = (ConnectivityManager) this
          .getSystemService(Context.CONNECTIVITY_SERVICE);

      // A null active network means no connection; the receiver stays registered until a connected
      // broadcast arrives.
      if (con.getActiveNetworkInfo() != null && con.getActiveNetworkInfo().isConnected()) {
        mBannerManager.toggleView(IBannerAnimationManager.eType.NO_INTERNET, false);

        resendFailedRequests();

        // Unregisters after the first successful reconnect, so a later loss of connection needs
        // registerConnectivityReceiver again.
        unregisterReceiver(mConnectivityReceiver);

        mConnectivityReceiverRegistered = false;
      }
    } catch (Exception e) {
      Logger.error("", e);
    }
  }
}
