/*
 * Supplies rows for the bundles list from a sorted copy of the shared BundlesStore's bundles.
 * reload() rebuilds that copy and notifies the list, so callers run it after the store or the
 * selection changes. Each row shows the title and icon; already-subscribed bundles show a disabled
 * row with an "already added" label, and the others show a checkbox whose state is read from the
 * checked collection passed in by the activity.
 */
package com.garnotra.client.android;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garnotra.client.android.images.views.RemoteImageView;
import com.garnotra.client.core.bundles.Bundle;
import com.garnotra.client.core.bundles.BundlesStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BundlesAdapter extends BaseAdapter {

    private final Context mContext;

    private List<Bundle> mBundles;

    private final BundlesStore mBundlesStore;

    /**
     * Owned and changed by the caller; the adapter only reads it with contains().
     */
    private Collection<Bundle> mCheckedItems;

    public BundlesAdapter(Context context, Collection<Bundle> checkedItems) {
        mContext = context;
        mBundlesStore = BundlesStore.getShared();
        mCheckedItems = checkedItems;
        reload();
    }

    /**
     * Sorts case-insensitively by title, so "alpha" comes before "Beta".
     */
    private Comparator<Bundle> mBundleComparator = new Comparator<Bundle>() {

        @Override
        public int compare(Bundle bundle1, Bundle bundle2) {
            return bundle1.getTitle().compareToIgnoreCase(bundle2.getTitle());
        }
    };

    public void reload() {
        // A fresh list is built on each call, so positions can shift whenever the store's contents
        // change.
        mBundles = new ArrayList<Bundle>(mBundlesStore.getAll());
        Collections.sort(mBundles, mBundleComparator);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mBundles.size();
    }

    @Override
    public Object getItem(int position) {
        return mBundles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the bundle's own id as the row id.
        Bundle bundle = (Bundle) getItem(position);
        return bundle.getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Bundle bundle = (Bundle) getItem(position);
        // New rows get a ViewHolder in their tag so recycled rows skip the findViewById lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_bundle, null);
            ViewHolder holder = new ViewHolder();
            holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.alreadyAdded = (TextView) convertView.findViewById(R.id.already_added);
            holder.icon = (RemoteImageView) convertView.findViewById(R.id.icon);
            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.title.setText(bundle.getTitle());
        // An empty URL clears the image, so a recycled row does not keep the previous bundle's
        // icon.
        if (!TextUtils.isEmpty(bundle.getIconUrl())) {
            holder.icon.loadImage(bundle.getIconUrl());
        } else {
            holder.icon.clearImage();
        }
        // Every property set in this branch is also set in the other, because recycled views carry
        // state from whichever bundle used them last.
        if (bundle.isSubscribed()) {
            convertView.setEnabled(false);
            holder.alreadyAdded.setVisibility(View.VISIBLE);
            holder.checkbox.setEnabled(false);
            holder.checkbox.setChecked(true);
            holder.checkbox.setVisibility(View.GONE);
        } else {
            convertView.setEnabled(true);
            holder.alreadyAdded.setVisibility(View.GONE);
            holder.checkbox.setEnabled(true);
            // The check state comes from the shared selection, not from the view, so it stays
            // right after recycling.
            holder.checkbox.setChecked(mCheckedItems.contains(bundle));
            holder.checkbox.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    private static class ViewHolder {
        CheckBox checkbox;

        TextView title;

        TextView alreadyAdded;

        RemoteImageView icon;
    }
}
