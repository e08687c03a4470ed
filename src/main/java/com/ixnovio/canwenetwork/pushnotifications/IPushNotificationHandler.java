package com.ixnovio.canwenetwork.pushnotifications;

/**
 * Does the work one push asks for; it is built with what the push carried.
 */
public interface IPushNotificationHandler {

	/**
	 * Takes no arguments, so whatever the work needs must be given to the handler when it is
	 * built.
	 */
	public void handleNotification();
}
