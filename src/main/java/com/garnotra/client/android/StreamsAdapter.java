/*
 * Flattens every stream in the shared StreamsStore into one ordered list of ListView rows, mixing
 * section headers, streams and a placeholder row for empty expanded folders. reload() rebuilds
 * mObjects and notifies the list; the BaseAdapter overrides then read only mObjects and the folder
 * range bounds recorded during that rebuild. mExpandedFolders decides which folders show their
 * children, so changing it through setExpandedFolders takes effect only on the next reload(). Row
 * view types reserve 0 for headers and 1 for placeholders, and the types reported by
 * StreamViewFactory are shifted up by two.
 */
package com.garnotra.client.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garnotra.client.android.views.streams.FolderStreamViewBuilder;
import com.garnotra.client.android.views.streams.StreamViewFactory;
import com.garnotra.client.core.streams.AllItemsStream;
import com.garnotra.client.core.streams.FolderStream;
import com.garnotra.client.core.streams.OfflineItemsStream;
import com.garnotra.client.core.streams.ReadItemsStream;
import com.garnotra.client.core.streams.SavedItemsStream;
import com.garnotra.client.core.streams.SimpleStream;
import com.garnotra.client.core.streams.Stream;
import com.garnotra.client.core.streams.StreamsStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class StreamsAdapter extends BaseAdapter {

	/**
	 * Item id reported for rows that hold no stream, that is, headers and placeholders.
	 */
	public static final int NO_STREAM_ID = Integer.MIN_VALUE;
	
	private static class Header {
		private String mTitle;
		private String mButtonTitle;
		
		public Header(String title, String buttonTitle) {
			mTitle = title;
			mButtonTitle = buttonTitle;
		}

		public String getTitle() {
			return mTitle;
		}

		public String getButtonTitle() {
			return mButtonTitle;
		}
	}
	
	/**
	 * Shared marker row added under an expanded folder when none of its substreams can be found in
	 * the store. It is neither a Stream nor a Header, so it gets the placeholder view type and
	 * stays enabled.
	 */
	private static class FolderFiller {
		static final FolderFiller sInstance = new FolderFiller();
	}
	
	private static final int HEADER_VIEW_TYPE = 0;
	private static final int FOLDER_FILLER_VIEW_TYPE = 1;
	
	private final Context mContext;
	private final StreamsStore mStreamsStore;
	
	private final List<Object> mObjects;
	/**
	 * Half-open range [mFoldersStartPos, mFoldersEndPos) of mObjects that covers the folders
	 * header, the folders and their substreams. rebuildStreamsList sets it and isIndented reads
	 * it; when there are no folders both values are equal and the range is empty.
	 */
	private int mFoldersStartPos;
	private int mFoldersEndPos;
	private Collection<Long> mExpandedFolders;

	
	public StreamsAdapter(Context context) {
		mContext = context;
		mStreamsStore = StreamsStore.getShared();
		mExpandedFolders = new HashSet<Long>();
		mObjects = new ArrayList<Object>();
		
		reload();
	}
	
	/**
	 * Build a fresh list of all streams and notify
	 * about it to the activity. It's better to call reload()
	 * when the streams list has been updated
	 */
	public void reload() {
		rebuildStreamsList();
		
		notifyDataSetChanged();
	}
	
	/**
	 * With clone false the adapter keeps the caller's collection, so later changes made by the
	 * caller show up here; with clone true it keeps its own copy. Neither case rebuilds the list,
	 * so call reload() afterwards.
	 */
	public void setExpandedFolders(Collection<Long> folders, boolean clone) {
		if (clone)
			mExpandedFolders = new HashSet<Long>(folders);
		else
			mExpandedFolders = folders;
	}
	
	/**
	 * Returning false makes the ListView ask isEnabled for each row, which is what keeps header
	 * rows unclickable.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !(getItem(position) instanceof Header);
	}

	@Override
	public int getCount() {
		return mObjects.size();
	}

	@Override
	public Object getItem(int position) {
		return mObjects.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		Object obj = getItem(position);
		return obj instanceof Stream ? ((Stream) obj).getId() : NO_STREAM_ID;
	}

	@Override
	public int getViewTypeCount() {
		// Two fixed types (header and placeholder) plus one per StreamViewFactory type, matching
		// the offset applied in getItemViewType.
		return 2 + StreamViewFactory.getViewTypeCount();
	}
	
	@Override
	public int getItemViewType(int position) {
		int type;
		Object obj = getItem(position);
		
		if (obj instanceof Stream) {
			type = StreamViewFactory.getStreamViewType((Stream) obj, isIndented(position));
			// Shifts factory types past the two fixed ones, e.g. factory type 0 becomes 2, so
			// stream rows never reuse recycled header or placeholder views.
			type += 2;
		}
		else if (obj instanceof Header) {
			type = HEADER_VIEW_TYPE;
		}
		else {
			type = FOLDER_FILLER_VIEW_TYPE;
		}
		
		return type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object obj = getItem(position);

		if (obj instanceof Stream) {
			Stream stream = (Stream) obj;
			// A recycled convertView comes from a row with the same view type, so its tag holds a
			// holder of the matching kind and only needs rebinding.
			if (convertView == null)
				convertView = StreamViewFactory.build(mContext, stream, isIndented(position));
			
			StreamViewFactory.ViewHolder holder = (StreamViewFactory.ViewHolder) convertView.getTag();
			holder.applyStream(stream);
			
			// Folder rows also show their expanded state, read from the same set that
			// rebuildStreamsList used.
			if (holder instanceof FolderStreamViewBuilder.ViewHolder) {
				boolean expanded = mExpandedFolders.contains(stream.getId());
				((FolderStreamViewBuilder.ViewHolder)holder).setExpanded(expanded);
			}
		}
		else if (obj instanceof Header) {
			Header header = (Header) obj;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_stream_category, null);
			}
			
			TextView label = (TextView) convertView.findViewById(R.id.title);
			label.setText(header.getTitle());
		}
		else {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_stream_folderfiller, null);
			}
		}
		
		return convertView;
	}

	private boolean isIndented(int position) {
		// Only SimpleStream rows inside the folder range are indented. With a range of 6 to 10, a
		// SimpleStream at position 8 is indented, while the header at 6 is not.
		if (!(getItem(position) instanceof SimpleStream))
			return false;
		
		return position >= mFoldersStartPos && position < mFoldersEndPos;
	}

	private void rebuildStreamsList() {
		// Build streams in categories
		List<Stream> allitems = new LinkedList<Stream>();
		List<Stream> saveditems = new LinkedList<Stream>();
		List<Stream> readitems = new LinkedList<Stream>();
		List<Stream> offlineitems = new LinkedList<Stream>();
		List<FolderStream> folders = new LinkedList<FolderStream>();
		List<Stream> others = new LinkedList<Stream>();
		List<Stream> socials = new LinkedList<Stream>();
		
		Map<Long, Stream> streams = StreamsStore.getShared().getAll();
		// The instanceof checks run in order, so a stream goes into the first category it matches.
		// A stream that matches none and has a nonzero folder is left out here and appears only
		// under its expanded folder.
		for (Stream s : streams.values()) {
			if (s instanceof AllItemsStream)
				allitems.add(s);
			else if (s instanceof SavedItemsStream)
				saveditems.add(s);
			else if (s instanceof ReadItemsStream)
				readitems.add(s);
			else if (s instanceof OfflineItemsStream)
				offlineitems.add(s);
			else if (s instanceof FolderStream)
				folders.add((FolderStream)s);
			else if (s.getFolder() == 0)
				others.add(s);
		}
		
		Comparator<Stream> cmp = new Comparator<Stream>() {
			@Override
			public int compare(Stream lhs, Stream rhs) {
				// Sections are sorted alphabetically by title, ignoring case.
				return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
			}
		};
		
		// Add streams to the list in order
		mObjects.clear();
		mObjects.add(new Header(mContext.getString(R.string.streams_header_special), null));
		mObjects.addAll(allitems);
		mObjects.addAll(saveditems);
		mObjects.addAll(readitems);
		mObjects.addAll(offlineitems);

		Collections.sort(socials, cmp);
		mObjects.addAll(socials);
		
		// Recorded before the folders header is added, so the indent range starts at that header.
		mFoldersStartPos = mObjects.size();
		if (folders.size() > 0) {
			Collections.sort(folders, cmp);
			mObjects.add(new Header(mContext.getString(R.string.streams_header_folders), null));
			for (FolderStream folder : folders) {
				mObjects.add(folder);

				if (mExpandedFolders.contains(folder.getId())) {
					Collection<Long> substreamIds = folder.getSubstreams();

					List<Stream> substreams = new ArrayList<Stream>(substreamIds.size());
					for (long substreamId : substreamIds) {
						// Ids the store no longer knows are skipped rather than shown.
						Stream substream = mStreamsStore.get(substreamId);
						if (substream != null)
							substreams.add(substream);
					}
					
					// If an expanded folder has no substreams that can be found, the placeholder
					// row keeps its expanded state visible.
					if (substreams.size() > 0) {
						Collections.sort(substreams, cmp);
						mObjects.addAll(substreams);
					}
					else {
						mObjects.add(FolderFiller.sInstance);
					}
				}
			}
		}
		mFoldersEndPos = mObjects.size();
		
		// Top-level streams outside any folder get their own section, added only when there is at
		// least one.
		if (others.size() > 0) {
			Collections.sort(others, cmp);
			mObjects.add(new Header(mContext.getString(R.string.streams_header_others), null));
			mObjects.addAll(others);
		}
	}
}
