package com.readystatesoftware.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.maps.MapView;

/**
 * Stand-in for the map balloons library's TapControlledMapView, which no package registry serves:
 * a MapView that hands a single tap on the map to its OnSingleTapListener.
 */
public class TapControlledMapView extends MapView {

    private OnSingleTapListener mSingleTapListener;
    private final GestureDetector mGestureDetector;

    public TapControlledMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return null != mSingleTapListener && mSingleTapListener.onSingleTap(e);
            }
        });
    }

    public void setOnSingleTapListener(OnSingleTapListener singleTapListener) {
        mSingleTapListener = singleTapListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
