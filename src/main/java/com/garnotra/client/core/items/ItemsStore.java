package com.garnotra.client.core.items;

import com.garnotra.util.LimitedCapacityHashMap;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Shared item cache holding at most MAX_ITEMS_IN_MEMORY items in memory, backed by a persistence
 * delegate.
 */
public class ItemsStore {
	public static interface PersistenceDelegate {
		Item get(long id);
		void put(Collection<Item> items);
		void remove(long id);
		List<Item> search(String query);
		void prune();
		void clear();
	}

	public static final int MAX_ITEMS_IN_MEMORY = 150;
	
	private static final ItemsStore sInstance = new ItemsStore();
	
	private final Map<Long, Item> mMemoryItems = new LimitedCapacityHashMap<Long, Item>(MAX_ITEMS_IN_MEMORY);
	private PersistenceDelegate mPersistenceDelegate;
	// Counts removes and clears, so a put's late write can tell that one came first.
	private int mDrops;
	
	/**
	 * Memory first, then the delegate. Items found in persistence are cached. Returns null if
	 * neither has the id.
	 */
	public Item get(long id) {
		synchronized (this) {
			// fetch item from store
			Item item = mMemoryItems.get(id);
			if (item == null) {
				// failed to get from memory, fetch from persistent storage
				item = mPersistenceDelegate.get(id);
				if (item != null) {
					mMemoryItems.put(id, item);
				}
			}
			return item;
		}
	}
	
	public void put(final Item item) {
		put(Collections.singleton(item));
	}

	public void put(final Collection<Item> items) {
		synchronized (this) {
			// update local htable
			for (Item item : items) {
				long id = item.getId();
				// An in-memory instance with the same id is kept, not replaced by the new object.
				if (! mMemoryItems.containsKey(id)) {
					mMemoryItems.put(item.getId(), item);
				}
			}
			// Persistence runs on a new thread, which reads the caller's collection later, so it
			// should not change after the call. After a remove or clear, it writes only the items
			// still held, so what those dropped does not come back.
			final int drops = mDrops;
			new Thread("put") {
				@Override
				public void run() {
					synchronized (ItemsStore.this) {
						List<Item> write = new LinkedList<Item>();
						for (Item item : items) {
							if (drops == mDrops || mMemoryItems.containsKey(item.getId())) {
								write.add(item);
							}
						}
						mPersistenceDelegate.put(write);
					}
				}
			}.start();
		}
	}
	
	public void remove(long id) {
		synchronized (this) {
			mDrops++;
			mMemoryItems.remove(id);
			mPersistenceDelegate.remove(id);
		}
	}
	
	/**
	 * Unsynchronized. Queries persistence directly and does not fill the memory cache.
	 */
	public List<Item> search(String query) {
		return mPersistenceDelegate.search(query);
	}
	
	public void prune() {
		synchronized (this) {
			mMemoryItems.clear();
			mPersistenceDelegate.prune();
		}
	}
	
	public void clear() {
		synchronized (this) {
			mDrops++;
			mMemoryItems.clear();
			mPersistenceDelegate.clear();
		}
	}
	
	/**
	 * Drops only the memory cache. Persisted items stay.
	 */
	public void releaseMemory() {
		synchronized (this) {
			mMemoryItems.clear();
		}
	}
	
	public void setPersistenceDelegate(PersistenceDelegate delegate) {
		synchronized (this) {
			// Null installs a no-op delegate: get returns null and search returns an empty list.
			if (delegate != null) {
				mPersistenceDelegate = delegate;
			} else {
				mPersistenceDelegate = new PersistenceDelegate() {
					@Override
					public void clear() {
						// do nothing
					}
					
					@Override
					public Item get(long id) {
						return null;
					}
					
					@Override
					public void prune() {
						// do nothing
					}
					
					@Override
					public void put(Collection<Item> items) {
						// do nothing
					}
					
					@Override
					public void remove(long id) {
						// do nothing
					}
					
					@Override
					public List<Item> search(String query) {
						return new LinkedList<Item>();
					}
				};
			}
		}
	}

	public ItemsStore() {
		// Guarantees the delegate is never null.
		setPersistenceDelegate(null);
	}
	
	public static ItemsStore getShared() {
		return sInstance;
	}
}
