package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps v1 add-on's ItemizedOverlay: a list of items with one marker.
 * populate() reads the items from the subclass; onTap(index) is what a tap on an item's marker
 * calls (public here, so a host without a touch screen can tap a marker).
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final List<Item> mItems = new ArrayList<Item>();

    /**
     * The marker is ignored here; the real overlay draws it for items without their own.
     */
    public ItemizedOverlay(Drawable defaultMarker) {
    }

    /** Puts the marker's centre on the item's point. */
    protected static Drawable boundCenter(Drawable marker) {
        marker.setBounds(-marker.getIntrinsicWidth() / 2, -marker.getIntrinsicHeight() / 2,
                marker.getIntrinsicWidth() / 2, marker.getIntrinsicHeight() / 2);
        return marker;
    }

    /** Puts the marker's bottom centre on the item's point. */
    protected static Drawable boundCenterBottom(Drawable marker) {
        marker.setBounds(-marker.getIntrinsicWidth() / 2, -marker.getIntrinsicHeight(),
                marker.getIntrinsicWidth() / 2, 0);
        return marker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() {
        mItems.clear();
        for (int i = 0; i < size(); i++) {
            mItems.add(createItem(i));
        }
    }

    public Item getItem(int position) {
        return mItems.get(position);
    }

    public boolean onTap(int index) {
        return false;
    }
}
