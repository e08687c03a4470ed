package com.google.android.maps;

import android.app.Activity;

/**
 * Stand-in for the Google Maps v1 add-on's MapActivity, which no package registry serves: a plain
 * Activity that asks its subclasses whether a route is shown, as the add-on does.
 */
public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();
}
