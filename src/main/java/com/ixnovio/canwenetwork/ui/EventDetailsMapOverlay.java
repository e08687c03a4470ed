package com.ixnovio.canwenetwork.ui;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * Map overlay that pins the event's place; the details map takes no taps, so it has no balloons.
 */
public class EventDetailsMapOverlay extends ItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> m_overlays = new ArrayList<OverlayItem>();

	public EventDetailsMapOverlay(Drawable defaultMarker) {
		// Anchors the marker's bottom centre on the item's point.
		super(boundCenterBottom(defaultMarker));
		// populate must run before the overlay is drawn, even while it is empty. addOverlay calls
		// it again so a new item shows.
		populate();
	}

	public void addOverlay(OverlayItem overlay) {
		m_overlays.add(overlay);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return m_overlays.get(i);
	}

	@Override
	public int size() {
		return m_overlays.size();
	}
}
