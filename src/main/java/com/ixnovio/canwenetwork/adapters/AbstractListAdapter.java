package com.ixnovio.canwenetwork.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Base of the app's list adapters: a list of items and an inflater for their rows.
 */
public abstract class AbstractListAdapter<T> extends BaseAdapter {

    /**
     * May be null. getCount then reports an empty list, but getItem throws for any position.
     */
    protected ArrayList<T> mList;
    protected LayoutInflater mInflater;

    public AbstractListAdapter(Context context, ArrayList<T> list) {
        mList = list;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return null == mList ? 0 : mList.size();
    }

    @Override
    public T getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids follow positions, so an item's id changes when items before it are inserted or
        // removed.
        return position;
    }
}
