/*
 * Holds the state of one widget: which stream it shows, the current item position, when
 * auto-scrolling was last paused and when the stream was last loaded. The state is saved as one
 * comma-separated string under a key built from the widget id, and the private parsing constructor
 * reads it back. The iterator is looked up from the stream store on each call, so every move is
 * clamped against the item count at that moment.
 */
package com.garnotra.client.android.widget;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.garnotra.client.config.Config;
import com.garnotra.client.core.iterators.Iterator;
import com.garnotra.client.core.iterators.IteratorsStore;
import com.garnotra.client.core.streams.Stream;
import com.garnotra.client.core.streams.StreamsStore;

public class WidgetInfo {
	
	private static final String CONFIG_KEY = "widgetInfo";
	
	private static final long PAUSE_EXPIRY = 10000; // 10sec of pause before autoscroll resumes
	private static final long LOAD_EXPIRY = DateUtils.HOUR_IN_MILLIS; // 1h before reloading stream
	
	private static final long DEFAULT_STREAM = 0;
	
	private int mId;
	private long mStreamId;
	private int mPosition;
	private long mLastPause;
	private long mLastLoad;
	
	public WidgetInfo(int id) {
		this(id, DEFAULT_STREAM);
	}
	
	public WidgetInfo(int id, long streamId) {		
		mId = id;
		mStreamId = streamId;
		mPosition = 0;
		mLastPause = 0;
		mLastLoad = 0;
	}

	/**
	 * Expects at least four fields in write order; a fifth field, the last load time, is optional
	 * and defaults to 0, which makes canLoad true.
	 */
	private WidgetInfo(String config) {
		final String[] vars = TextUtils.split(config, ",");
		mId = Integer.valueOf(vars[0]);
		mStreamId = Long.valueOf(vars[1]);
		mPosition = Integer.valueOf(vars[2]);
		mLastPause = Long.valueOf(vars[3]);
		mLastLoad = 0;
		if (vars.length >= 5) {			
			mLastLoad = Long.valueOf(vars[4]);
		}
	}
	
	public int getAppWidgetId() {
		return mId;
	}
	
	public long getStreamId() {
		return mStreamId;
	}
	
	public void resetPosition() {
		mPosition = 0;
	}
	
	public int getPosition() {
		return mPosition;
	}
	
	public Iterator getIterator() {
		final Stream stream = StreamsStore.getShared().get(mStreamId);
		return stream == null ? null : IteratorsStore.getShared().get(stream, stream.getDefaultOptions(), true);
	}
	
	public void goNext() {
		final Iterator iterator = getIterator();
		if (iterator != null) {
			mPosition ++;
			if (mPosition >= iterator.getItems().size()) {
				// wrap around to the first item
				mPosition = 0;
			}
		}
	}
	
	public void goPrev() {		
		final Iterator iterator = getIterator();
		if (iterator != null) {
			mPosition --;
			// With zero items, -1 wraps to size - 1 = -1, which the check below lifts back to 0;
			// goNext likewise gives 0 for an empty list.
			if (mPosition < 0) {
				// wrap around to the last item
				mPosition = iterator.getItems().size() - 1;
				if (mPosition < 0) {
					mPosition = 0;
				}
			}
		}
	}
	
	public void pauseTicking() {
		mLastPause = System.currentTimeMillis();
	}
	
	public boolean isTicking() {
		// mLastPause starts at 0, so a new widget ticks at once; after a pause at time t, ticking
		// resumes only once more than 10000 ms have passed.
		return (System.currentTimeMillis() - mLastPause) > PAUSE_EXPIRY;
	}
	
	public void setIteratorLoaded() {
		mLastLoad = System.currentTimeMillis();
	}
	
	public boolean canLoad() {
		return (System.currentTimeMillis() - mLastLoad) > LOAD_EXPIRY;
	}
	
	public static WidgetInfo readFromConfig(int appWidgetId) {
		final String key = getConfigKey(appWidgetId);
		final String config = Config.getShared().getGlobalString(key);
		// Returns null when nothing is stored for this widget id.
		return config != null ? new WidgetInfo(config) : null;
	}
	
	public static void writeToConfig(WidgetInfo info) {
		final String key = getConfigKey(info.mId);
		final String config = info.mId 
			+ "," + info.mStreamId
			+ "," + info.mPosition
			+ "," + info.mLastPause
			+ "," + info.mLastLoad;
		Config.getShared().setGlobalString(key, config);
	}
	
	public static void deleteFromConfig(int appWidgetId) {
		final String key = getConfigKey(appWidgetId);
		Config.getShared().removeGlobal(key);
	}

	private static String getConfigKey(int appWidgetId) {
		return CONFIG_KEY + appWidgetId;
	}
	
	
}
