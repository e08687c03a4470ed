/*
 * Map marker that carries a user, placed at the user's location with the full name as title and
 * the headline as snippet. It also holds an image URL that callers can replace.
 */
package com.ixnovio.canwenetwork.ui;

import com.ixnovio.canwenetwork.model.User;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class CustomOverlayItem extends OverlayItem {

	private User mUser;
	protected String mImageURL;

	public CustomOverlayItem(User match) {
		// GeoPoint takes microdegrees, so latitude 37.5 becomes 37500000. The int cast drops any
		// fraction past six decimals.
		super(new GeoPoint((int) (match.getLocationObj().getLatitude() * 1E6), (int) (match.getLocationObj()
				.getLongitude() * 1E6)), match.getFullName(), match.getHeadline());
		mUser = match;
		mImageURL = match.getImage();
	}

	public User getUser() {
		return mUser;
	}

	public String getImageURL() {
		return mImageURL;
	}

	public void setImageURL(String imageURL) {
		mImageURL = imageURL;
	}
}
