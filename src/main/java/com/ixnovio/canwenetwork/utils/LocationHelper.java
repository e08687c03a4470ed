package com.ixnovio.canwenetwork.utils;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * Finds the device's location through the network and GPS providers.
 */
public class LocationHelper {

    // a cached fix older than 15 minutes is not used
    private static final long MAX_CACHE_AGE = 900000L;

    public static boolean networkLocationEnabled(LocationManager lm) {
        return lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static boolean locationServicesEnabled(LocationManager lm) {
        return lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                || lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * @return the newest last known fix of any provider, or null when there is none
     */
    public static Location getBestCachedLocation(LocationManager lm) {
        Location best = null;
        try {
            for (String provider : lm.getAllProviders()) {
                Location location = lm.getLastKnownLocation(provider);
                // Picks the newest fix by time across all providers, regardless of accuracy.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (Exception e) {
            Logger.error("getBestCachedLocation", e);
        }
        return best;
    }

    public static boolean isLocationFreshEnough(Location location) {
        // A fix exactly 15 minutes old still counts. The location must not be null.
        return System.currentTimeMillis() - location.getTime() <= MAX_CACHE_AGE;
    }

    /**
     * Asks the network provider for a new fix; the listener removes itself when one arrives.
     */
    public static void getFreshLocation(LocationManager lm, LocationListener listener) {
        // With zero minimum time and distance, every update is delivered until the listener is
        // removed, so the listener must remove itself.
        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);
    }
}
