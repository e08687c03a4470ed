/*
 * Keeps the stored channel subscription equal to CURRENT_CHANNELS. checkForNewChannel compares the
 * saved string with it and, when they differ, sends a SetChannelRequest. The shared handler writes
 * the new string to preferences in onComplete and ignores the response body.
 */
package com.ixnovio.canwenetwork.channels.impl;

import android.content.Context;

import com.ixnovio.canwenetwork.channels.IChannelsManager;
import com.ixnovio.canwenetwork.network.IRequestSender;
import com.ixnovio.canwenetwork.network.impl.AbstractRequestHandler;
import com.ixnovio.canwenetwork.network.impl.SetChannelRequest;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.canwenetwork.utils.SharedPrefsManager;

import org.json.JSONObject;

public class ChannelsManager implements IChannelsManager
{
  /**
   * Set on each check before sending, so the handler's onComplete saves through the prefs manager
   * of the latest call.
   */
  private SharedPrefsManager mPrefsManager;

  private AbstractRequestHandler mChannelsHandler = new AbstractRequestHandler()
  {
    public void onComplete()
    {
      try
      {
        mPrefsManager.saveChannels(CURRENT_CHANNELS);
      }
      catch(Exception ex)
      {
        Logger.error("", ex);
      }
    }
    public void consumeData(JSONObject response)
    {
      //do nothing (no op for this response)
    }
  };

  @Override
  public void checkForNewChannel(Context context, SharedPrefsManager prefsManager, IRequestSender sender)
  {
    try
    {
      mPrefsManager = prefsManager;
      String channels = prefsManager.getChannels();
      // The comparison is an exact string match. If getChannels returns null, equals throws, and
      // the catch below logs it without sending.
      if(!channels.equals(CURRENT_CHANNELS))
      {
        sender.send(new SetChannelRequest(CURRENT_CHANNELS), mChannelsHandler, context);
      }
    }
    catch(Exception ex)
    {
      Logger.error("checkForNewChannel", ex);
    }
  }
}
