package com.garnotra.client.android.images;

import com.garnotra.log.Log;
import com.garnotra.util.ByteArrayUtils;
import com.garnotra.util.LimitedCapacityHashMap;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shared store of image data by URL: a memory cache in front of an optional StorageDelegate.
 * Loads run on their own thread and are reported to the listeners on that thread.
 */
public class ImagesStore {

	private static final String LOGTAG = ImagesStore.class.getSimpleName();

	// URLs naming an app resource; they are never downloaded
	public static final String RESID_PREFIX = "resid://";

	private static final int MEMORY_CAPACITY = 30;
	private static final int TIMEOUT_MS = 30000;

	public interface ImageListener {
		void onImageLoad(String url, byte[] data);
	}

	public interface StorageDelegate {
		byte[] get(String url);
		void put(String url, byte[] data);
		void clear();
	}

	private static final ImagesStore sInstance = new ImagesStore();

	private final LimitedCapacityHashMap<String, byte[]> mImages = new LimitedCapacityHashMap<String, byte[]>(MEMORY_CAPACITY);
	private final Set<String> mLoading = new HashSet<String>();
	private final List<ImageListener> mListeners = new ArrayList<ImageListener>();
	private StorageDelegate mStorageDelegate;

	public static ImagesStore getShared() {
		return sInstance;
	}

	public void setStorageDelegate(StorageDelegate storageDelegate) {
		mStorageDelegate = storageDelegate;
	}

	/**
	 * Returns the stored data of url, from memory or else from the StorageDelegate, or null.
	 */
	public byte[] getImage(String url) {
		byte[] data;
		synchronized (mImages) {
			data = mImages.get(url);
		}
		if (data == null && mStorageDelegate != null) {
			data = mStorageDelegate.get(url);
			if (data != null) {
				synchronized (mImages) {
					mImages.put(url, data);
				}
			}
		}
		return data;
	}

	/**
	 * Starts loading url unless it is already loading. Stored data is used before downloading,
	 * and a download is stored once. Successes are reported to every listener; failures only to
	 * DrawablesStore, since a listener that loads again on each report would retry forever.
	 */
	public void loadImage(final String url) {
		if (url.startsWith(RESID_PREFIX)) {
			return;
		}
		synchronized (mLoading) {
			if (!mLoading.add(url)) {
				return;
			}
		}
		new Thread("loadImage") {
			@Override
			public void run() {
				byte[] data = getImage(url);
				if (data == null) {
					data = download(url);
					if (data != null) {
						synchronized (mImages) {
							mImages.put(url, data);
						}
						if (mStorageDelegate != null) {
							mStorageDelegate.put(url, data);
						}
					}
				}
				synchronized (mLoading) {
					mLoading.remove(url);
				}

				List<ImageListener> listeners;
				synchronized (mListeners) {
					listeners = new ArrayList<ImageListener>(mListeners);
				}
				for (ImageListener listener : listeners) {
					if (data != null || listener instanceof DrawablesStore) {
						listener.onImageLoad(url, data);
					}
				}
			}
		}.start();
	}

	private static byte[] download(String url) {
		HttpURLConnection connection = null;
		byte[] data = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			data = ByteArrayUtils.readStream(connection.getInputStream());
		} catch (IOException e) {
			Log.w(LOGTAG, "Couldn't download image: " + url, e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		if (data != null && data.length == 0) {
			data = null;
		}
		return data;
	}

	public void addListener(ImageListener listener) {
		synchronized (mListeners) {
			mListeners.add(listener);
		}
	}

	public void removeListener(ImageListener listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}

	/**
	 * Forgets every image, in memory and in the StorageDelegate.
	 */
	public void clear() {
		synchronized (mImages) {
			mImages.clear();
		}
		if (mStorageDelegate != null) {
			mStorageDelegate.clear();
		}
	}
}
