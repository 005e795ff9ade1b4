package com.garnotra.client.android.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.garnotra.util.LimitedCapacityHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Decoded images for the views, by URL, fed by ImagesStore. Callbacks run on the main thread and
 * get a null bitmap when the image couldn't be loaded or decoded.
 */
public class DrawablesStore implements ImagesStore.ImageListener {

	private static final int MEMORY_CAPACITY = 40;

	public interface Callback {
		void onBitmapLoad(String url, Bitmap bitmap);
	}

	private static DrawablesStore sInstance;

	private final LimitedCapacityHashMap<String, Bitmap> mBitmaps = new LimitedCapacityHashMap<String, Bitmap>(MEMORY_CAPACITY);
	private final HashMap<String, List<Callback>> mCallbacks = new HashMap<String, List<Callback>>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private DrawablesStore() {
		ImagesStore.getShared().addListener(this);
	}

	public static synchronized DrawablesStore getShared() {
		if (sInstance == null) {
			sInstance = new DrawablesStore();
		}
		return sInstance;
	}

	/**
	 * Returns the decoded image of url if it is in memory, else null. Main thread.
	 */
	public Bitmap getBitmap(String url) {
		return mBitmaps.get(url);
	}

	/**
	 * Loads url through ImagesStore and reports it to callback. Main thread.
	 */
	public void loadBitmap(String url, Callback callback) {
		synchronized (mCallbacks) {
			List<Callback> callbacks = mCallbacks.get(url);
			if (callbacks == null) {
				callbacks = new ArrayList<Callback>();
				mCallbacks.put(url, callbacks);
			}
			callbacks.add(callback);
		}
		ImagesStore.getShared().loadImage(url);
	}

	/**
	 * Drops every pending callback, so no result reaches a destroyed screen.
	 */
	public void clearCallbacks() {
		synchronized (mCallbacks) {
			mCallbacks.clear();
		}
	}

	@Override
	public void onImageLoad(final String url, byte[] data) {
		synchronized (mCallbacks) {
			if (!mCallbacks.containsKey(url)) {
				return;
			}
		}
		final Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (bitmap != null) {
					mBitmaps.put(url, bitmap);
				}
				List<Callback> callbacks;
				synchronized (mCallbacks) {
					callbacks = mCallbacks.remove(url);
				}
				if (callbacks != null) {
					for (Callback callback : callbacks) {
						callback.onBitmapLoad(url, bitmap);
					}
				}
			}
		});
	}
}
