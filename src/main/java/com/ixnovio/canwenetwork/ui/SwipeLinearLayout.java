/*
 * LinearLayout that passes every touch to a gesture detector driven by OpenSwipeGestureListener,
 * so a rightward swipe on it opens the sliding menu.
 */
package com.ixnovio.canwenetwork.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class SwipeLinearLayout extends LinearLayout {

	private GestureDetector mDetector;

	public SwipeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public SwipeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SwipeLinearLayout(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		mDetector = new GestureDetector(context, new OpenSwipeGestureListener(context));
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		mDetector.onTouchEvent(ev);
		// Returning true claims the gesture from its first down event. Later move events then
		// reach this view, and the detector can see the scroll.
		return true;
	}
}
