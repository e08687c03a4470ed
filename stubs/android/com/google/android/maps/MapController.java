package com.google.android.maps;

/**
 * Stand-in for the Google Maps v1 add-on's MapController: moves and zooms its MapView at once
 * (no animation).
 */
public class MapController {

    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mMapView.setMapCenter(point);
    }

    public void animateTo(GeoPoint point) {
        mMapView.setMapCenter(point);
    }

    public int setZoom(int zoomLevel) {
        mMapView.setZoomLevel(zoomLevel);
        return mMapView.getZoomLevel();
    }

    /**
     * Zooms to the closest level whose view still spans these microdegrees, taking the view at
     * level z to span 360 / 2^z degrees (one 256 px tile) both ways.
     */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        int zoom = MapView.MAX_ZOOM;
        while (zoom > 1 && 360000000.0 / (1 << zoom) < Math.max(latSpanE6, lonSpanE6)) {
            zoom--;
        }
        mMapView.setZoomLevel(zoom);
    }
}
