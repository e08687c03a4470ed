package com.readystatesoftware.maps;

import android.view.MotionEvent;

/**
 * Stand-in for the map balloons library's OnSingleTapListener, which no package registry serves.
 */
public interface OnSingleTapListener {

    boolean onSingleTap(MotionEvent e);
}
