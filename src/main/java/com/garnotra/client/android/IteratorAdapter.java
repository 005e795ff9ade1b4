/*
 * Adapts an Iterator's list of item ids to a list view. reload() takes the iterator's current id
 * list and notifies observers, and each id is resolved to an Item through the shared ItemsStore
 * only when a row needs it. Views come from an ItemViewFactory tied to the iterator, are reused by
 * view type, and are filled through a ViewHolder kept in the view's tag.
 */
package com.garnotra.client.android;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garnotra.client.android.views.items.ItemViewFactory;
import com.garnotra.client.core.items.Item;
import com.garnotra.client.core.items.ItemsStore;
import com.garnotra.client.core.iterators.Iterator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IteratorAdapter extends BaseAdapter {

    public static final String LOGTAG = "IteratorAdapter";

    private final Context mContext;
    private final Iterator mIterator;
    private final ItemsStore mItemsStore;
    private List<Long> mItems;
    private ItemViewFactory mViewFactory;

    public IteratorAdapter(Context context, Iterator iterator) {
        if (iterator == null) {
            throw new IllegalArgumentException("Null iterator encountered when creating an IteratorAdapter");
        }
        mContext = context;
        mItemsStore = ItemsStore.getShared();
        mIterator = iterator;
        mViewFactory = new ItemViewFactory(mIterator);
        // Loading in the constructor means getCount is valid as soon as the adapter exists.
        reload();
    }

    public void reload() {
        mItems = mIterator.getItems();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        long id = mItems.get(position);
        Item item = mItemsStore.get(id);
        // An id missing from the store yields an empty placeholder Item, so the row still renders
        // instead of failing. The miss is logged.
        if (item == null) {
            Log.e(LOGTAG, "Attempt to retrieve an Item that couldn't be found: " + id);
            item = new Item(0, 0, "", null, new Date(), new Date(), false, null, false, new ArrayList(),
                    new ArrayList());
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        // Returns the store id itself, which context menu actions use to find the item.
        return mItems.get(position);
    }

    @Override
    public int getViewTypeCount() {
        // View types come from the factory, so recycled views only go to rows of the same type.
        return mViewFactory.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        Item item = (Item) getItem(position);
        return mViewFactory.getItemViewType(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item item = (Item) getItem(position);

        // Reuse or create view
        if (convertView == null) {
            // A convertView is reused as is, and only the holder's data is replaced below.
            convertView = mViewFactory.build(mContext, item);
        }

        // Apply data
        ItemViewFactory.ViewHolder holder = (ItemViewFactory.ViewHolder) convertView.getTag();
        holder.applyItem(item);
        return convertView;
    }

}
