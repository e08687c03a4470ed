/*
 * Radar chart view that draws five concentric rings, then one axis per attribute starting at the
 * top. It draws a dashed, translucent polygon through the attribute values with a dot on each
 * value, plus axis labels and a total-percent text at the center. setAttributes and
 * setTotalPercent store data and request a redraw. draw rebuilds the point list and path each
 * time, so it first resets the shared paint's style and color.
 */
package com.ixnovio.canwenetwork.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.ixnovio.canwenetwork.R;
import com.ixnovio.canwenetwork.model.Attribute;
import com.ixnovio.canwenetwork.utils.UIUtil;

import java.util.ArrayList;

public class SpiderGraph extends View {

	private final int PADDING = 20;

	private int spacing;

	private int dash;

	private int beige;

	private int blue;

	/**
	 * One attribute per axis. While this is null, only the rings are drawn.
	 */
	private ArrayList<Attribute> mSpindles;

	private String mTotalPercent;

	private Paint mPaint;

	private Paint mFillPaint;

	private Paint mTextPaint;

	private Bitmap mDot;

	private Path mPath;

	private ArrayList<Point> mPoints;

	public SpiderGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPath = new Path();
		mPoints = new ArrayList<Point>();
		init(context);
	}

	public SpiderGraph(Context context) {
		super(context);
		mPath = new Path();
		mPoints = new ArrayList<Point>();
		init(context);
	}

	private void init(Context c) {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mFillPaint = new Paint();
		mFillPaint.setAntiAlias(true);
		beige = c.getResources().getColor(R.color.beige);
		blue = c.getResources().getColor(R.color.industry_blue);
		dash = c.getResources().getColor(R.color.dash);
		mFillPaint.setColor(beige);
		mFillPaint.setAlpha(100);
		mPaint.setStyle(Paint.Style.FILL);
		mDot = BitmapFactory.decodeResource(getResources(), R.drawable.spider_graph_dot);
		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setColor(getResources().getColor(R.color.text_gray));
		mTextPaint.setShadowLayer(1.0f, 0.0f, 1.0f, getResources().getColor(R.color.heading_white));
		// Futura is used for the center text, and Nevis for the axis labels drawn with mPaint.
		Typeface tf = Typeface.createFromAsset(c.getAssets(), "fonts/" + UIUtil.CWNFont.FUTURA.getName());
		mTextPaint.setTypeface(tf);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(20);
		mPaint.setTypeface(Typeface.createFromAsset(c.getAssets(), "fonts/" + UIUtil.CWNFont.NEVIS.getName()));
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		Log.d("Spider", "draw h: " + getHeight());
		Log.d("Spider", "draw w: " + getWidth());

		mPoints.clear();

		mPaint.setStrokeWidth(2);
		mPaint.setColor(beige);
		mPaint.setStyle(Paint.Style.STROKE);

		// Center text is 20% of the view height.
		mTextPaint.setTextSize(getHeight() * .2f);

		int centerX = getWidth() / 2;
		int centerY = getHeight() / 2;
		// Rings are sized from the half-height: a view 240 tall gets radius 100 and spacing 20,
		// giving rings of 100, 80, 60, 40 and 20. Each ring also gets the translucent beige fill,
		// and the fills stack, so inner rings look darker.
		int radius = centerY - PADDING;

		// Draw concentric scale circles
		spacing = (radius / 5);
		for (int i = 0; i < 5; i++) {
			canvas.drawCircle(centerX, centerY, radius, mPaint);
			canvas.drawCircle(centerX, centerY, radius, mFillPaint);
			radius -= spacing;
		}

		// Reset because the ring loop shrank radius.
		radius = centerY - PADDING;

		if (mSpindles != null) {
			translateCenter(canvas, centerX, centerY, radius);
		}

	}

	/***
	 * Translate from upper left hand corner to center of graph and draw the data
	 * 
	 * @param canvas
	 * @param x
	 * @param y
	 * @param r
	 */
	private void translateCenter(Canvas canvas, int x, int y, int r) {
		// Save and restore bracket the translate, so later drawing on this canvas is not shifted.
		canvas.save();
		canvas.translate(x, y);

		// Path for data
		float startX, startY, stopX, stopY, pointX, pointY;
		this.mPath.rewind();

		startX = startY = 0;
		float pointRadius;
		// Float division, so 7 spindles are 51.43 degrees apart and every gap is the same.
		float angle = 360f / mSpindles.size();

		mPaint.setStyle(Paint.Style.FILL);
		for (int i = 0; i < mSpindles.size(); i++) {
			// Axis end point
			double theta = Math.toRadians(i * angle - 90);
			double sin = Math.sin(theta);
			double cos = Math.cos(theta);

			stopX = (float) cos * r;
			stopY = (float) sin * r;

			Attribute axis = mSpindles.get(i);

			Log.d("", "spacing: " + spacing);
			Log.d("", "axis: " + axis.getName());
			Log.d("", "value: " + axis.getValue());

			// Maps a value of 0 to 1 onto the range from the innermost ring to the outer radius;
			// value 0.5, r 100 and spacing 20 give 60.
			pointRadius = (float) (axis.getValue() * (r - spacing)) + spacing;

			Log.d("", "pointRadius: " + pointRadius);

			pointX = (float) cos * pointRadius;
			pointY = (float) sin * pointRadius;

			if (i == 0) {
				this.mPath.moveTo(pointX, pointY);
				startX = pointX;
				startY = pointY;
			} else {
				this.mPath.lineTo(pointX, pointY);
			}

			mPoints.add(new Point((int) pointX, (int) pointY));

			// Text label
			float labelX = stopX;
			float labelY = stopY;
			// Labels on the upper half are raised 10 pixels. The branches below move labels in the
			// lower-right, lower-left and upper-left quadrants. An angle exactly on a quadrant
			// boundary keeps the plain end point.
			if (theta < 0) {
				labelY = stopY - 10;
			}

			float measureText = mPaint.measureText(axis.getName().toUpperCase());
			if (theta > 0 && theta < Math.PI / 2) {
				labelX = stopX + 25;
				labelY = stopY + 25;
			} else if (theta > Math.PI / 2 && theta < Math.PI) {
				labelX = stopX - measureText;
				labelY = stopY + 25;
			} else if (theta > Math.PI && theta < 3 * (Math.PI / 2)) {
				labelX = stopX - measureText;
				labelY = stopY - 10;
			}

			// The top axis label is centered over its axis.
			if (i == 0) {
				labelX = labelX - (measureText / 2);
				labelY = stopY - 5;
			}
			canvas.drawText(axis.getName().toUpperCase(), labelX, labelY, mPaint);
		}

		// draw data
		this.mPath.lineTo(startX, startY);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(dash);
		mPaint.setPathEffect(new DashPathEffect(new float[] { 3, 3 }, 0));
		canvas.drawPath(this.mPath, mPaint);
		mPaint.setPathEffect(null);
		mPaint.setColor(blue);
		mPaint.setAlpha(90);
		mPaint.setStyle(Paint.Style.FILL);
		canvas.drawPath(this.mPath, mPaint);
		for (Point p : mPoints) {
			// Each dot bitmap is centered on its data point.
			canvas.drawBitmap(mDot, p.x - (mDot.getWidth() / 2), p.y - (mDot.getHeight() / 2), null);
		}
		// The text paint is center aligned, so after the translate this text is centered on the
		// graph's middle with its baseline 20 pixels below.
		canvas.drawText(mTotalPercent, 0, 20, mTextPaint);
		canvas.restore();
	}

	public void setAttributes(ArrayList<Attribute> attributes) {
		// Fewer than three attributes cannot make a polygon, so they are rejected before being
		// stored.
		if (attributes.size() < 3) {
			throw new IllegalArgumentException("Profile Attributes must have at least 3 item to display on a SpiderGraph.");
		}
		mSpindles = attributes;
		invalidate();
	}

	public void setTotalPercent(String percent) {
		mTotalPercent = percent;
		invalidate();
	}

}
