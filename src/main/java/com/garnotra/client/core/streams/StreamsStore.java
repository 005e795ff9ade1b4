/*
 * Keeps an in-memory map of streams keyed by id, shared through a single instance, and mirrors
 * each change into a pluggable persistence delegate. A full refresh fetches the list from the
 * server, appends the constant streams, carries default options over from the previous map,
 * replaces the map and rewrites persistence, announcing start and finish through the event center.
 * Rename, move and delete update the map and persistence under the store's lock, post a finish
 * event, then call the server. Add operations call the server first and store the returned stream.
 * The loading flag keeps refreshes from overlapping.
 */
package com.garnotra.client.core.streams;

import com.garnotra.client.config.Config;
import com.garnotra.client.core.api.CoreApi;
import com.garnotra.client.core.api.StreamsListResponse;
import com.garnotra.client.core.events.EventCenter;
import com.garnotra.util.GarnotraException;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class StreamsStore {
	/**
	 * Storage backend the store writes through to; a null delegate is swapped for a no-op one, so
	 * no call site needs a null check.
	 */
	public interface PersistenceDelegate {
		Collection<Stream> getAll();
		void putAll(Collection<Stream> streams);
		void put(Stream stream);
		void remove(long streamId);
		void clear();
	}
	
	private PersistenceDelegate mPersistenceDelegate;
	/**
	 * Streams appended to every server list, held as a private copy and used as the baseline count
	 * in isUpdateNeeded and hasSubscriptions.
	 */
	private Collection<Stream> mConstantStreams;
	
	private boolean mLoading = false;
	private final Map<Long, Stream> mStreams = new HashMap<Long, Stream>();
	
	private static final StreamsStore sInstance = new StreamsStore();
	
	/**
	 * Starts with the no-op delegate and no constant streams, so the store works before any
	 * backend is attached.
	 */
	public StreamsStore() {
		setPersistenceDelegate(null);
		setConstantStreams(new LinkedList<Stream>());
	}
	
	public Stream get(long streamId) {
		synchronized (StreamsStore.this) {
			return mStreams.get(streamId);
		}
	}
	
	/**
	 * Returns a copy so callers can iterate while a refresh replaces the map; the Stream objects
	 * inside are shared, not copied.
	 */
	public Map<Long, Stream> getAll() {
		synchronized (StreamsStore.this) {
			return new HashMap<Long, Stream>(mStreams);
		}
	}
	
	public boolean isLoading() {
		synchronized (StreamsStore.this) {
			return mLoading;
		}
	}
	
	/**
	 * Replaces the map with whatever the delegate holds, without touching the loading flag or
	 * posting events.
	 */
	public void loadFromPersistence() {
		updateStreams(mPersistenceDelegate.getAll());
	}
	
	public void updateFromServer() throws GarnotraException {
		synchronized (StreamsStore.this) {
			// Claiming the flag inside the lock lets only one caller proceed; any other returns at
			// once with no event and no exception.
			if (mLoading) return;
			mLoading = true;
		}
		
		
		EventCenter.getShared().postEvent("streamsUpdateStarted", this);
		
		List<Stream> streams = new LinkedList<Stream>();
		// On a server failure the flag is reset before the finish event and rethrow, otherwise
		// every later refresh would return early.
		try {
			StreamsListResponse response = CoreApi.getShared().streamsList();
			streams.addAll(response.getStreams());
			
			// Updating the Streams checksum
			Config conf = Config.getShared();
			conf.setString("streamsChecksum", response.getChecksum());
			conf.saveToPersistence();
		} catch (GarnotraException e) {
			synchronized (StreamsStore.this) {
				mLoading = false;
			}
			EventCenter.getShared().postEvent("streamsUpdateFinished", this, e);
			throw e;
		}
		// Constant streams come after the server list, so a constant stream whose id matches a
		// server stream replaces it in updateStreams.
		streams.addAll(mConstantStreams);
		
		// Restore default options from the previous list
		synchronized (StreamsStore.this) {
			// Each new stream takes the default options of the stream with the same id in the
			// current map before that map is replaced; streams with an unseen id keep their own.
			for (Stream s: streams) {
				Stream existing = mStreams.get(s.getId());
				if (existing != null) {
					s.setDefaultOptions(existing.getDefaultOptions());
				}
			}
		}
		
		updateStreams(streams);
		
		synchronized (StreamsStore.this) {
			// Persistence is rewritten from the map rather than the list, so it ends up with one
			// entry per id, as the map has.
			mPersistenceDelegate.clear();
			mPersistenceDelegate.putAll(mStreams.values());
		}
		
		synchronized (StreamsStore.this) {
			mLoading = false;
		}
		EventCenter.getShared().postEvent("streamsUpdateFinished", this);
	}
	
	/**
	 * Runs the refresh on a new thread; the exception is dropped because the finish event already
	 * carries it.
	 */
	public void updateFromServerAsync() {
		(new Thread("updateFromServerAsync") {
			public void run() {
				try {
					updateFromServer();
				} catch (GarnotraException e) {}
			}
		}).start();
	}
	
	/**
	 * Later entries with the same id overwrite earlier ones.
	 */
	private void updateStreams(Collection<Stream> streams) {
		synchronized (StreamsStore.this) {
			mStreams.clear();
			for(Stream s: streams) {
				mStreams.put(s.getId(), s);
			}
		}
	}
	
	public void setConstantStreams(Collection<Stream> constantStreams) {
		mConstantStreams = new LinkedList<Stream>(constantStreams);
	}
	
	/**
	 * True when the map holds fewer streams than the constants alone, e.g. an empty map before the
	 * first load with two constant streams configured.
	 */
	public boolean isUpdateNeeded() {
		return (mStreams.size() < mConstantStreams.size());
	}
	
	/**
	 * With two constant streams and stream 0 present, the map needs at least four entries for this
	 * to be true.
	 */
	public boolean hasSubscriptions() {
		// The all-items stream 0 is listed for every user; it is no subscription.
		return (mStreams.size() > mConstantStreams.size() + (mStreams.containsKey(0L) ? 1 : 0));
	}
	
	/*
	 * Operations
	 */
	
	public void renameStream(long streamId, String title) throws GarnotraException {
		synchronized (StreamsStore.this) {
			// The stream must be in the map. The title is stored and announced before the server
			// call, so if that call throws, the local title stays changed.
			Stream stream = mStreams.get(streamId);
			stream.setTitle(title);
			mPersistenceDelegate.put(stream);
		}
		
		EventCenter.getShared().postEvent("streamsUpdateFinished", this);
		CoreApi.getShared().streamsEdit(streamId, title, -1L);
	}
	
	public void setStreamFolder(long streamId, long folderId) throws GarnotraException {
		synchronized (StreamsStore.this) {
			Stream stream = mStreams.get(streamId);
			
			// Detaches the stream from its current folder, sets the new one and attaches it there,
			// persisting each changed object; both folder ids must name FolderStream entries, and
			// NO_FOLDER as target only detaches.
			long oldFolderId = stream.getFolder();
			if (oldFolderId != Stream.NO_FOLDER) {
				FolderStream oldFolder = (FolderStream)mStreams.get(oldFolderId);
				oldFolder.removeSubstream(streamId);
				mPersistenceDelegate.put(oldFolder);
			}
			
			stream.setFolder(folderId);
			mPersistenceDelegate.put(stream);
			
			if (folderId != Stream.NO_FOLDER) {
				FolderStream folder = (FolderStream)mStreams.get(folderId);
				folder.addSubstream(streamId);
				mPersistenceDelegate.put(folder);
			}
		}
		
		EventCenter.getShared().postEvent("streamsUpdateFinished", this);
		CoreApi.getShared().streamsEdit(streamId, null, folderId);
	}
	
	public void deleteStream(long streamId) throws GarnotraException {
		synchronized (StreamsStore.this) {
			Stream stream = mStreams.get(streamId);
			
			// Deleting a folder also removes each of its substreams from map and persistence;
			// deleting a plain stream only detaches it from a parent that is a FolderStream.
			if (stream instanceof FolderStream) {
				FolderStream folder = (FolderStream)stream;
				for (Long i: folder.getSubstreams()) {
					long substreamId = i;
					mStreams.remove(substreamId);
					mPersistenceDelegate.remove(substreamId);
				}
			} else {
				long parentFolderId = stream.getFolder();
				if (parentFolderId != Stream.NO_FOLDER) {
					Stream folder = mStreams.get(parentFolderId);
					if (folder instanceof FolderStream) {
						((FolderStream)folder).removeSubstream(streamId);
						mPersistenceDelegate.put(folder);
					}
				}
			}
			
			mStreams.remove(stream.getId());
			mPersistenceDelegate.remove(streamId);
		}
		
		EventCenter.getShared().postEvent("streamsUpdateFinished", this);
		CoreApi.getShared().streamsDelete(streamId);
	}
	
	public void addFolder(String title) throws GarnotraException {
		// The server call comes first so the folder is stored under the id the server assigns; if
		// it throws, the map is unchanged.
		FolderStream folder = CoreApi.getShared().streamsAddFolder(title);
		synchronized (StreamsStore.this) {
			mStreams.put(folder.getId(), folder);
			mPersistenceDelegate.put(folder);
		}
		
		EventCenter.getShared().postEvent("streamsUpdateFinished", this);
	}
	
	public void addFeed(String url) throws GarnotraException {
		SimpleStream stream = CoreApi.getShared().streamsAddFeed(url);
		synchronized (StreamsStore.this) {
			mStreams.put(stream.getId(), stream);
			mPersistenceDelegate.put(stream);
		}
		
		EventCenter.getShared().postEvent("streamsUpdateFinished", this);
	}
	
	/**
	 * Returns the first SimpleStream matching the service, or null; if several match, HashMap
	 * iteration order decides which.
	 */
	public Stream getServiceStream(int service) {
		synchronized (StreamsStore.this) {
			for (Stream i: mStreams.values()) {
				if (!(i instanceof SimpleStream)) continue;
				SimpleStream s = (SimpleStream)i;
				if (s.isServiceStream(service)) return s;
			}
			
			return null;
		}
	}
	
	/*
	 * Public methods for external use
	 */
	
	public void saveStream(Stream stream) {
		// The item can be changed outside of the state's operations, so
		// persistence needs to be updated separately
		mPersistenceDelegate.put(stream);
	}
	
	/**
	 * Empties map and persistence without posting an event or resetting the loading flag.
	 */
	public void clear() {
		synchronized (StreamsStore.this) {
			mStreams.clear();
			mPersistenceDelegate.clear();
		}
	}
	
	/*
	 * Setters/getters
	 */
	
	public void setPersistenceDelegate(PersistenceDelegate delegate) {
		// The no-op delegate's getAll returns an empty list, so loadFromPersistence then empties
		// the map.
		if (delegate != null) {
			mPersistenceDelegate = delegate;
		} else {
			mPersistenceDelegate = new PersistenceDelegate() {
				@Override
				public Collection<Stream> getAll() { return new LinkedList<Stream>(); }
				public void putAll(Collection<Stream> streams) {}
				public void put(Stream stream) {}
				public void remove(long streamId) {}
				public void clear() {}
			};
		}
	}
	
	public static StreamsStore getShared() {
		return sInstance;
	}
}
