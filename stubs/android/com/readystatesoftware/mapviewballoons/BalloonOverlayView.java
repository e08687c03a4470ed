package com.readystatesoftware.mapviewballoons;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;

/**
 * Stand-in for the map balloons library's BalloonOverlayView, which no package registry serves:
 * the balloon shown over a tapped item. A subclass fills the content in setupView and
 * setBalloonData; the balloon adds a close control and a disclosure mark of its own.
 */
public class BalloonOverlayView<Item extends OverlayItem> extends FrameLayout {

    private final LinearLayout mLayout;
    final TextView mClose;
    final TextView mDisclosure;

    public BalloonOverlayView(Context context, int balloonBottomOffset) {
        super(context);
        setPadding(0, 0, 0, balloonBottomOffset);
        mLayout = new LinearLayout(context);
        mLayout.setBackgroundColor(Color.WHITE);
        setupView(context, mLayout);
        mDisclosure = new TextView(context);
        mDisclosure.setText(">");
        mDisclosure.setTextColor(Color.BLACK);
        mLayout.addView(mDisclosure);
        mClose = new TextView(context);
        mClose.setText("Close");
        mClose.setTextColor(Color.BLACK);
        mLayout.addView(mClose);
        addView(mLayout);
    }

    protected void setupView(Context context, ViewGroup parent) {
    }

    protected void setBalloonData(Item item, ViewGroup parent) {
    }

    public void setData(Item item) {
        setBalloonData(item, mLayout);
    }

    void showControls(boolean showClose, boolean showDisclosure) {
        mClose.setVisibility(showClose ? View.VISIBLE : View.GONE);
        mDisclosure.setVisibility(showDisclosure ? View.VISIBLE : View.GONE);
    }
}
