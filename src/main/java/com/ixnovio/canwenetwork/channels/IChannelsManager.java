/*
 * Declares a check that brings the saved channel list in line with the comma-separated
 * CURRENT_CHANNELS value, using the given request sender.
 */
package com.ixnovio.canwenetwork.channels;

import android.content.Context;

import com.ixnovio.canwenetwork.network.IRequestSender;
import com.ixnovio.canwenetwork.utils.SharedPrefsManager;

public interface IChannelsManager 
{
  public final static String CURRENT_CHANNELS = "messages,special_events";
  public void checkForNewChannel(Context context, SharedPrefsManager prefsManager, IRequestSender sender);
}
