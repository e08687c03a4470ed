package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps v1 add-on's MapView, which no package registry serves: a view that
 * keeps its overlays, centre and zoom level and holds the balloons shown on it as children. It
 * fetches and draws no map tiles.
 */
public class MapView extends FrameLayout {

    static final int MAX_ZOOM = 21;

    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    private final MapController mController = new MapController(this);
    private GeoPoint mCenter = new GeoPoint(0, 0);
    private int mZoom = 1;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapController getController() {
        return mController;
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public GeoPoint getMapCenter() {
        return mCenter;
    }

    public int getZoomLevel() {
        return mZoom;
    }

    void setMapCenter(GeoPoint center) {
        mCenter = center;
    }

    void setZoomLevel(int zoom) {
        mZoom = Math.max(1, Math.min(MAX_ZOOM, zoom));
    }
}
