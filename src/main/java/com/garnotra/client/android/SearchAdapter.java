/*
 * Adapts a list of search result items to a list view. Count, items and row ids come straight from
 * the list. An ItemViewFactory builds and types the rows, so a recycled row always matches the
 * kind of item it shows.
 */
package com.garnotra.client.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garnotra.client.android.views.items.ItemViewFactory;
import com.garnotra.client.core.items.Item;

import java.util.List;

/**
 * Lists search results with the same rows as IteratorAdapter.
 */
public class SearchAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<Item> mItems;
    /**
     * A single factory per adapter keeps getViewTypeCount and getItemViewType consistent with each
     * other.
     */
    private final ItemViewFactory mViewFactory = new ItemViewFactory();

    public SearchAdapter(Context context, List<Item> items) {
        mContext = context;
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    /**
     * Row ids are the item ids, which SearchActivity passes to ItemActivity.
     */
    @Override
    public long getItemId(int position) {
        return mItems.get(position).getId();
    }

    @Override
    public int getViewTypeCount() {
        return mViewFactory.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Typing each item lets the list offer only a convertView built for the same type, which
        // getView relies on when it reuses one.
        return mViewFactory.getItemViewType(mItems.get(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item item = mItems.get(position);

        if (convertView == null) {
            // Only new rows are built; a reused row is rebound through the ViewHolder that build
            // stored in its tag.
            convertView = mViewFactory.build(mContext, item);
        }

        ((ItemViewFactory.ViewHolder) convertView.getTag()).applyItem(item);
        return convertView;
    }

}
