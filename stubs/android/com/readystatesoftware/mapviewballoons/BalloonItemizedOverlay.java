package com.readystatesoftware.mapviewballoons;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * Stand-in for the map balloons library's BalloonItemizedOverlay, which no package registry
 * serves: tapping an item (onTap(index)) shows its balloon on the map, centring the map on the
 * item when asked; a click on the balloon calls onBalloonTap, its close control hides it.
 */
public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

    private final MapView mMapView;
    private BalloonOverlayView<Item> mBalloonView;
    private int mBalloonBottomOffset = 10;
    private boolean mShowClose = true;
    private boolean mShowDisclosure;
    private boolean mSnapToCenter = true;

    public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
        super(defaultMarker);
        mMapView = mapView;
    }

    public void setShowClose(boolean showClose) {
        mShowClose = showClose;
    }

    public void setShowDisclosure(boolean showDisclosure) {
        mShowDisclosure = showDisclosure;
    }

    public void setSnapToCenter(boolean snapToCenter) {
        mSnapToCenter = snapToCenter;
    }

    public int getBalloonBottomOffset() {
        return mBalloonBottomOffset;
    }

    protected MapView getMapView() {
        return mMapView;
    }

    protected boolean onBalloonTap(int index, Item item) {
        return false;
    }

    protected BalloonOverlayView<Item> createBalloonOverlayView() {
        return new BalloonOverlayView<Item>(mMapView.getContext(), getBalloonBottomOffset());
    }

    @Override
    public boolean onTap(final int index) {
        final Item item = getItem(index);
        if (mSnapToCenter) {
            mMapView.getController().animateTo(item.getPoint());
        }
        if (null == mBalloonView) {
            mBalloonView = createBalloonOverlayView();
            mBalloonView.mClose.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    hideAllBalloons();
                }
            });
            mMapView.addView(mBalloonView);
        }
        mBalloonView.setData(item);
        mBalloonView.showControls(mShowClose, mShowDisclosure);
        mBalloonView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBalloonTap(index, item);
            }
        });
        mBalloonView.setVisibility(View.VISIBLE);
        return true;
    }

    public void hideAllBalloons() {
        if (null != mBalloonView) {
            mBalloonView.setVisibility(View.GONE);
        }
    }
}
