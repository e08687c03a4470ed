package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the GCM client library's registrar, which no package registry serves. It makes a
 * registration id on the device, keeps it, and hands it (or its removal) to the app's
 * GCMIntentService, as the push service would.
 */
public final class GCMRegistrar {

    private static final String PREFS = "gcm_stand_in";
    private static final String KEY_REG_ID = "registration_id";

    private GCMRegistrar() {
    }

    /** Every device here can take pushes. */
    public static void checkDevice(Context context) {
    }

    /** The manifest is checked by the build. */
    public static void checkManifest(Context context) {
    }

    /** The kept registration id, or "" when the device isn't registered. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(KEY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        // The id is made here at once; the real registrar asks the push service and gets it later.
        String regId = "gcm-" + UUID.randomUUID();
        prefs(context).edit().putString(KEY_REG_ID, regId).commit();
        context.startService(serviceIntent(context)
                .putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, regId));
    }

    public static void unregister(Context context) {
        String regId = getRegistrationId(context);
        prefs(context).edit().remove(KEY_REG_ID).commit();
        context.startService(serviceIntent(context)
                .putExtra(GCMBaseIntentService.EXTRA_UNREGISTERED, regId));
    }

    private static Intent serviceIntent(Context context) {
        return new Intent(GCMBaseIntentService.ACTION_REGISTRATION)
                .setClassName(context, context.getPackageName() + ".GCMIntentService");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
