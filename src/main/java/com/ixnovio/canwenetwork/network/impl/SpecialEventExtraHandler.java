/*
 * Turns a special-event JSON object into a stored event, shows it as a notification and reports it
 * seen to the server through a new RequestSender. Response extras reach handleResponseExtra
 * directly, while a push is captured by the two-argument constructor and replayed through
 * handleNotification, so both paths run the same steps. mEvent carries the deserialized event into
 * displayNotification.
 */
package com.ixnovio.canwenetwork.network.impl;

import android.app.NotificationManager;
import android.content.Context;

import com.ixnovio.canwenetwork.model.ISpecialEvent;
import com.ixnovio.canwenetwork.model.impl.SpecialEvent;
import com.ixnovio.canwenetwork.network.IResponseExtraHandler;
import com.ixnovio.canwenetwork.pushnotifications.IPushNotificationHandler;
import com.ixnovio.canwenetwork.specialevents.impl.SpecialEventManager;
import com.ixnovio.canwenetwork.utils.Logger;

import flexjson.JSONDeserializer;

import org.json.JSONObject;

/**
 * Implementation of Special Event response extra handler; a special-event push is handled the
 * same way.
 */
public class SpecialEventExtraHandler implements IResponseExtraHandler, IPushNotificationHandler {
    private Context mContext;
    private ISpecialEvent mEvent;
    private JSONObject mPushedEvent;

    public SpecialEventExtraHandler(Context context) {
        super();
        mContext = context;
    }

    public SpecialEventExtraHandler(Context context, JSONObject pushedEvent) {
        this(context);
        mPushedEvent = pushedEvent;
    }

    @Override
    public void handleNotification() {
        // With the one-argument constructor mPushedEvent is null, so this call fails on
        // extra.toString() and the failure is only logged.
        handleResponseExtra(mPushedEvent);
    }

    @Override
    public void handleResponseExtra(JSONObject extra) {
        try {
            mEvent = new JSONDeserializer<SpecialEvent>()
                    .use(null, SpecialEvent.class).deserialize(extra.toString());
            new SpecialEventManager(mContext).addSpecialEvent(mEvent);
            // displayNotification catches its own errors, so a failed notification does not stop
            // the seen request.
            displayNotification();
            // mark as seen
            new RequestSender().send(new SetSpecialEventSeenRequest(mEvent.getId()), null, mContext);
        } catch (Exception e) {
            Logger.error("handleResponseExtra", e);
        }
    }

    private void displayNotification() {
        try {
            NotificationManager notificationManager = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // The event id is reduced modulo Integer.MAX_VALUE to fit an int notification id, so
            // id 2147483650 gives 3. Notifying again with an equal id replaces the earlier
            // notification.
            notificationManager.notify((int)(mEvent.getId()%Integer.MAX_VALUE), mEvent.createNotification(mContext));
        } catch (Exception e) {
            Logger.error("displayNotification", e);
        }
    }

}
