/*
 * View that draws a filled pie wedge over its clip bounds, starting at twelve o'clock, whose sweep
 * and opacity come from the inner FillAnimation. On each frame the animation writes the enclosing
 * view's fields, and draw reads them.
 */
package com.ixnovio.canwenetwork.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.ixnovio.canwenetwork.utils.Logger;

public class FillArc extends View {

	private Paint mPaint;
	float mCurrentAngle = 0f;
	/**
	 * Opacity from 0 to 1. It starts at 0, so the wedge is invisible until the animation has run.
	 */
	float mAlpha;

	public FillArc(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public FillArc(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FillArc(Context context) {
		super(context);
		init();
	}

	private void init() {
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(0xff6ac5df);
	}

	@Override
	public void draw(Canvas canvas) {
		Logger.debug("fillarc draw : " + mCurrentAngle);
		mPaint.setAlpha((int) (mAlpha * 255));
		RectF oval = new RectF(canvas.getClipBounds());
		// -90 degrees is the top of the oval, and a positive sweep goes clockwise. Passing true
		// includes the center, which gives a pie slice.
		canvas.drawArc(oval, -90, mCurrentAngle, true, mPaint);
	}

	public class FillAnimation extends Animation {

		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// Linear blend: with start 0 and end 360, time 0.25 gives 90 degrees and opacity 0.25,
			// which draw turns into alpha 63.
			mCurrentAngle = mStartAngle + (mEndAngle - mStartAngle) * interpolatedTime;
			mAlpha = interpolatedTime;
		}

		float mStartAngle, mEndAngle;

		public FillAnimation(int startAngle, int endAngle, long duration) {
			super();
			mStartAngle = startAngle;
			mEndAngle = endAngle;
			setDuration(duration);
			setInterpolator(new LinearInterpolator());
		}
	}
}
