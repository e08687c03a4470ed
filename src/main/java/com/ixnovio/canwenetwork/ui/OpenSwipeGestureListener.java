/*
 * Gesture listener that opens the sliding menu when a drag moves right more than 200 pixels from
 * where it went down and stays within 50 pixels vertically. onDown records the start point that
 * onScroll measures from.
 */
package com.ixnovio.canwenetwork.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.ixnovio.canwenetwork.AbstractSlidingMenuActivity;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.insights.Insights;

public class OpenSwipeGestureListener implements GestureDetector.OnGestureListener {

	private float startX = 0;
	private float startY = 0;
	private Context mContext;

	public OpenSwipeGestureListener(Context c) {
		mContext = c;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		boolean handled = false;
		// Negative when the finger moved right: start 100 and current 350 give -250, which passes
		// the -200 test. onScroll fires repeatedly, so one long drag can open the menu and log the
		// event more than once.
		float distanceFromDownX = startX - e2.getX();
		float distanceFromDownY = Math.abs(startY - e2.getY());
		if (distanceFromDownX < -200 && distanceFromDownY < 50) {
			((AbstractSlidingMenuActivity) mContext).snapDrawer(true);
			Insights.addEvent("Menu Swipe - Open");
			handled = true;
		}
		return handled;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		Logger.debug("xx fling");
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		startX = e.getX();
		startY = e.getY();
		return false;
	}
}
