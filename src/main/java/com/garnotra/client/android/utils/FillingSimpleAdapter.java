package com.garnotra.client.android.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * SimpleAdapter whose rows share the height of the list between them, never below their natural
 * height. Until the list is laid out the rows keep their natural height, so set the adapter again
 * once it is.
 */
public class FillingSimpleAdapter extends SimpleAdapter {

	private final ListView mListView;

	public FillingSimpleAdapter(Context context, ListView listView, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		mListView = listView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		int count = getCount();
		int height = mListView.getHeight() - mListView.getPaddingTop() - mListView.getPaddingBottom()
				- mListView.getDividerHeight() * (count - 1);
		if (height > 0) {
			view.setMinimumHeight(height / count);
		}
		return view;
	}
}
