package com.ixnovio.canwenetwork.pushnotifications.impl;

import android.content.Context;
import android.content.Intent;

import com.ixnovio.canwenetwork.GCMIntentService;
import com.ixnovio.canwenetwork.network.impl.SpecialEventExtraHandler;
import com.ixnovio.canwenetwork.pushnotifications.IPushNotificationHandler;
import com.ixnovio.canwenetwork.pushnotifications.IPushNotificationHandlerFactory;
import com.ixnovio.canwenetwork.utils.Logger;

import org.json.JSONObject;

public class PushNotificationHandlerFactory implements IPushNotificationHandlerFactory {

	/**
	 * A message push is saved by the receiving GCMIntentService (the context), a special-event
	 * push is handled like a special event that came with a response.
	 */
	public IPushNotificationHandler getHandler(Context context, Intent intent) {
		IPushNotificationHandler handler = null;
		try {
			String type = intent.getStringExtra(KEY_TYPE);
			// A missing or unreadable payload throws here, so the push gets no handler even when
			// its type is known.
			JSONObject payload = new JSONObject(intent.getStringExtra(KEY_PAYLOAD));
			if(TYPE_MESSAGES.equals(type)) {
				// Creating the inner task needs the context to be a GCMIntentService. Any other
				// context throws a ClassCastException, which the catch turns into a null handler.
				handler = ((GCMIntentService) context).new SaveMessageTask(context, payload);
			} else if(TYPE_SPECIAL_EVENTS.equals(type)) {
				handler = new SpecialEventExtraHandler(context.getApplicationContext(), payload);
			}
		}
		catch(Exception e) {
			Logger.error("getHandler", e);
		}
		return handler;
	}
}
