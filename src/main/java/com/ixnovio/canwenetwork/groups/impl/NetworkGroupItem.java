package com.ixnovio.canwenetwork.groups.impl;

import com.ixnovio.canwenetwork.groups.INetworkGroupItem;

/**
 * One group of the user's network, as the networks answer lists it: the values' keys fill image,
 * label and url; the headline is the enclosing section's.
 */
public class NetworkGroupItem implements INetworkGroupItem {
	/**
	 * Each getter returns null until its setter is called. No value is checked or copied.
	 */
	private String mImage;
	private String mLabel;
	private String mHeadline;
	private String mUrl;

	@Override
	public void setImage(String image) {
		mImage = image;
	}

	@Override
	public String getImage() {
		return mImage;
	}

	@Override
	public void setLabel(String label) {
		mLabel = label;
	}

	@Override
	public String getLabel() {
		return mLabel;
	}

	@Override
	public void setHeadline(String headline) {
		mHeadline = headline;
	}

	@Override
	public String getHeadline() {
		return mHeadline;
	}

	@Override
	public void setUrl(String url) {
		mUrl = url;
	}

	@Override
	public String getUrl() {
		return mUrl;
	}
}
