package com.ixnovio.canwenetwork.pushnotifications;

import android.content.Context;
import android.content.Intent;

/**
 * Picks the handler for a push by its kind, one of the channels the app subscribes to.
 */
public interface IPushNotificationHandlerFactory {

	/** The intent extra naming the push's channel. */
	public final static String KEY_TYPE = "type";
	/** The intent extra holding the pushed object as JSON text. */
	public final static String KEY_PAYLOAD = "payload";
	/**
	 * The values KEY_TYPE can hold. PushNotificationHandlerFactory compares them with equals, so
	 * the sent type must match them exactly, case included.
	 */
	public final static String TYPE_MESSAGES = "messages";
	public final static String TYPE_SPECIAL_EVENTS = "special_events";

	/**
	 * Returns null when no handler fits the push, so callers must check before handling it.
	 */
	public IPushNotificationHandler getHandler(Context context, Intent intent);
}
