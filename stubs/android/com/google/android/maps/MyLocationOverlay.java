package com.google.android.maps;

import android.content.Context;

/**
 * Stand-in for the Google Maps v1 add-on's MyLocationOverlay: keeps whether the device's own
 * position is to be shown; it asks for no fixes and draws no dot.
 */
public class MyLocationOverlay extends Overlay {

    private boolean mEnabled;

    public MyLocationOverlay(Context context, MapView mapView) {
    }

    public boolean enableMyLocation() {
        mEnabled = true;
        return mEnabled;
    }

    public void disableMyLocation() {
        mEnabled = false;
    }
}
