/*
 * Checks the hourly location upload. A boot broadcast schedules one repeating alarm for
 * UpdateLocationService. Firing that alarm means building the service from the alarm's saved
 * intent and waiting until it registers for network updates; the test then pushes a fix and waits
 * until the service stops itself. A fix far from the last upload must produce a PUT /user carrying
 * the town and state from the shadowed geocoder and update the saved last location. A fix close to
 * it must produce neither a request nor a change.
 */
package com.ixnovio.canwenetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.AlarmManager;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.ixnovio.canwenetwork.receivers.BootCompleteReceiver;
import com.ixnovio.canwenetwork.services.UpdateLocationService;
import com.ixnovio.canwenetwork.utils.SharedPrefsManager;

import cws.Call;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The hourly location upload and the boot receiver that schedules it (issue 9). */
@Config(shadows = LocationUploadTest.TownGeocoder.class)
public class LocationUploadTest extends AppTestCase {

    /**
     * The geocoder's answer. The service makes its Geocoder when the fix arrives, so the stock
     * shadow's per-instance answer can't be set beforehand; this shadow gives one to every
     * instance, and notes whether it was asked on the main thread.
     */
    @Implements(Geocoder.class)
    public static class TownGeocoder {
        /**
         * Static and rewritten on each geocoder call, so it holds the thread of the most recent
         * lookup only.
         */
        static boolean sOnMainThread;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            sOnMainThread = Looper.myLooper() == Looper.getMainLooper();
            Address address = new Address(Locale.US);
            address.setLocality("Round Rock");
            address.setAdminArea("Texas");
            return Collections.singletonList(address);
        }
    }

    /**
     * Both system services come from the test context when the test instance is created and are
     * then shadowed per call.
     */
    private final AlarmManager mAlarms = context().getSystemService(AlarmManager.class);
    private final LocationManager mLocations = context().getSystemService(LocationManager.class);

    /**
     * Builds a network-provider fix stamped with the current wall-clock time.
     */
    private static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Fires the scheduled alarm as the system would, and hands the service a fix. */
    private ServiceController<UpdateLocationService> runAlarm(Location location) {
        // The alarm's PendingIntent still holds the intent it was made from. Starting the service
        // with it reproduces what the system would deliver.
        ScheduledAlarm alarm = shadowOf(mAlarms).peekNextScheduledAlarm();
        ServiceController<UpdateLocationService> service = Robolectric.buildService(
                UpdateLocationService.class, shadowOf(alarm.operation).getSavedIntent())
                .create().startCommand(0, 1);
        // Waits until the service has registered a listener on the network provider. A fix
        // simulated before that would reach no one.
        MessagesTest.settle(() -> !shadowOf(mLocations)
                .getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
        shadowOf(mLocations).simulateLocation(location);
        // The service stops itself once it has dealt with the fix, and that is the signal that the
        // upload, if any, is done.
        MessagesTest.settle(() -> shadowOf(service.get()).isStoppedBySelf());
        return service;
    }

    @Test
    public void bootSetsTheHourlyAlarmOnce() {
        // Boot is delivered twice, yet only one alarm may be scheduled, so a repeated boot must
        // not add a second alarm.
        new BootCompleteReceiver().onReceive(context(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        new BootCompleteReceiver().onReceive(context(), new Intent(Intent.ACTION_BOOT_COMPLETED));

        List<ScheduledAlarm> alarms = shadowOf(mAlarms).getScheduledAlarms();
        assertEquals(1, alarms.size());
        // The alarm repeats every INTERVAL_HOUR and targets UpdateLocationService.
        assertEquals(AlarmManager.INTERVAL_HOUR, alarms.get(0).interval);
        assertEquals(UpdateLocationService.class.getName(),
                shadowOf(alarms.get(0).operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void theAlarmUploadsAFixFarFromTheLastOneAndNotANearOne() throws Exception {
        JSONObject me = signIn(true);
        // Location permissions are granted, and only the network provider is enabled, so the
        // service's fix must come through the network provider.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION);
        shadowOf(mLocations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(mLocations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        new BootCompleteReceiver().onReceive(context(), new Intent(Intent.ACTION_BOOT_COMPLETED));

        // The first fix has no earlier upload to compare with, so it is sent.
        runAlarm(fix(30.5083, -97.6789));
        Call put = waitForCalls("PUT", "/user", 1).get(0);
        assertEquals("Round Rock", put.param("town"));
        assertEquals("Texas", put.param("state"));
        // a network lookup: off the main thread
        assertFalse(TownGeocoder.sOnMainThread);
        // The signed-in member's record reflects the upload. Its location string has the latitude
        // second, after the comma.
        assertEquals(30.5083, Double.parseDouble(me.getString("location").split(",")[1]), 1e-6);
        assertEquals("Round Rock", me.getString("town"));
        Location saved = new SharedPrefsManager(context()).getLastLocationSentToServer();
        assertEquals(30.5083, saved.getLatitude(), 1e-4);

        // about 500 m further on: under 1600 m from the last upload, so nothing is sent
        runAlarm(fix(30.5128, -97.6789));
        assertEquals(1, SERVER.calls("PUT", "/user").size());
        // The saved location still holds the first fix at 30.5083, so a later fix is measured
        // against the last one actually sent.
        assertTrue(new SharedPrefsManager(context()).getLastLocationSentToServer().getLatitude() < 30.51);
    }
}
