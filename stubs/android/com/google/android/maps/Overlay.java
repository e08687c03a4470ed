package com.google.android.maps;

/**
 * Stand-in for the Google Maps v1 add-on's Overlay: something a MapView holds in getOverlays().
 */
public abstract class Overlay {
}
