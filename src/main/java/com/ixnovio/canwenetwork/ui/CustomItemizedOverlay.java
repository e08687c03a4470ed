/*
 * Keeps a list of user map markers, hands them by index to the balloon overlay base class, and
 * opens the tapped user's profile screen. Callers add items through addOverlay, which repopulates
 * the overlay. Balloons are drawn with the custom balloon view.
 */
package com.ixnovio.canwenetwork.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.ixnovio.canwenetwork.ProfileActivity;
import com.ixnovio.insights.Insights;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;
import com.readystatesoftware.mapviewballoons.BalloonOverlayView;

import java.util.ArrayList;

public class CustomItemizedOverlay<Item extends OverlayItem> extends BalloonItemizedOverlay<CustomOverlayItem> {

	private Context mContext;
	private ArrayList<CustomOverlayItem> m_overlays = new ArrayList<CustomOverlayItem>();

	public CustomItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		// boundCenter sets the marker drawable's bounds so that its center sits on the item's
		// point.
		super(boundCenter(defaultMarker), mapView);
		mContext = mapView.getContext();
		populate();
	}

	public void addOverlay(CustomOverlayItem overlay) {
		m_overlays.add(overlay);
		// populate() makes the base class read size() and createItem() again, so it runs after
		// each add and once in the constructor.
		populate();
	}

	@Override
	protected CustomOverlayItem createItem(int i) {
		return m_overlays.get(i);
	}

	@Override
	public int size() {
		return m_overlays.size();
	}

	@Override
	protected boolean onBalloonTap(int index, CustomOverlayItem item) {
		// Logs the tap with the user id and the "Map" source, then starts the profile screen with
		// that user's id. Returning true marks the balloon tap as handled.
		Insights.addEvent("Everyone View Profile Pressed", new String[] {"user_id", "source"},
				new String[] {item.getUser().getId() + "", "Map"});
		Intent i = new Intent(mContext, ProfileActivity.class);
		i.putExtra("user_id", item.getUser().getId());
		mContext.startActivity(i);
		return true;
	}

	@Override
	protected BalloonOverlayView<CustomOverlayItem> createBalloonOverlayView() {
		return new CustomBalloonOverlayView<CustomOverlayItem>(getMapView().getContext(), getBalloonBottomOffset());
	}
}
