package com.ixnovio.canwenetwork.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnovio.canwenetwork.R;
import com.ixnovio.canwenetwork.utils.RemoteImageLoader;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonOverlayView;

/**
 * The Everyone map's balloon: the user's photo, name (the item's title) and headline (its snippet).
 */
public class CustomBalloonOverlayView<Item extends OverlayItem> extends BalloonOverlayView<Item> {

	// set in setupView, which the super constructor calls, so they take no initial value here
	private TextView mTitle;
	private TextView mSnippet;
	private ImageView mImage;

	public CustomBalloonOverlayView(Context context, int balloonBottomOffset) {
		super(context, balloonBottomOffset);
	}

	@Override
	protected void setupView(Context context, final ViewGroup parent) {
		// With a parent given, inflate attaches the layout to it and returns the parent, so the
		// lookups below search the whole parent.
		View v = LayoutInflater.from(context).inflate(R.layout.everyone_balloon, parent);
		mTitle = (TextView) v.findViewById(R.id.balloon_item_title);
		mSnippet = (TextView) v.findViewById(R.id.balloon_item_snippet);
		mImage = (ImageView) v.findViewById(R.id.balloon_item_image);
	}

	@Override
	protected void setBalloonData(Item item, ViewGroup parent) {
		mTitle.setText(item.getTitle());
		mSnippet.setText(item.getSnippet());
		// The default picture goes in first, so the previous user's photo is not left showing
		// while the new one loads.
		mImage.setImageResource(R.drawable.profile_pic_default);
		// Because of this cast, every item given to this balloon must be a CustomOverlayItem,
		// whatever Item is declared as.
		RemoteImageLoader.loadImage(((CustomOverlayItem) item).getImageURL(), mImage, getContext());
	}
}
