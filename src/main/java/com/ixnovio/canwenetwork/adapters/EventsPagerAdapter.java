/*
 * Serves a fixed list of ready-made views to a ViewPager: each page is the view at its index,
 * added to the container when the pager asks for it and removed when the pager drops it, with the
 * view itself used as the page key.
 */
package com.ixnovio.canwenetwork.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages over a fixed list of views: page 0 is All Events, page 1 My Events.
 */
public class EventsPagerAdapter extends PagerAdapter {

    private List<View> mViews;

    public EventsPagerAdapter(Context context, List<View> views) {
        mViews = views;
    }

    public View getView(int position) {
        return mViews.get(position);
    }

    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(mViews.get(position));
        return mViews.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the key, so identity is the whole match test.
        return view == object;
    }
}
