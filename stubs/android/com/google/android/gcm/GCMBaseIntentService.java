package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the GCM client library's base service, which no package registry serves. The app's
 * GCMIntentService extends it; it hands each intent it is started with to the matching hook: a
 * registration or unregistration made by GCMRegistrar, or a push (its data as intent extras).
 */
public abstract class GCMBaseIntentService extends IntentService {

    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";

    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    /** Never called here: the stand-in's registrations don't fail. */
    protected abstract void onError(Context context, String errorId);

    /** True: the registration may be retried. */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    /** The sender ids the app registers for; the stand-in takes them from GCMRegistrar.register. */
    protected String[] getSenderIds(Context context) {
        // Gives an empty array here; the real library throws when no sender ids were set.
        return new String[0];
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(this, intent);
        } else if (ACTION_REGISTRATION.equals(intent.getAction())) {
            if (intent.hasExtra(EXTRA_UNREGISTERED)) {
                onUnregistered(this, intent.getStringExtra(EXTRA_UNREGISTERED));
            } else {
                onRegistered(this, intent.getStringExtra(EXTRA_REGISTRATION_ID));
            }
        }
    }
}
