/*
 * Iterator over offline item IDs that never loads anything: its items come wholly from a
 * class-wide PersistenceDelegate, and the static initializer installs an empty-list delegate so
 * getItems works before any delegate is set. Instances differ only in stream ID and key; all share
 * the fixed ID, PUBLISH_TIME options and that delegate. It reports no more items, not loading and
 * not expired.
 */
package com.garnotra.client.core.iterators;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * An iterator to bring offline items.
 */
public class OfflineItemsIterator implements Iterator {
	private static PersistenceDelegate sPersistenceDelegate;
	private final long mStreamId;

	public static final String ID = OfflineItemsIterator.class.getSimpleName();
	public static final IteratorOptions OPTIONS = new IteratorOptions(
			IteratorOptions.Sort.PUBLISH_TIME);

	private final int mKey;

	public interface PersistenceDelegate {
		List<Long> getAll();
	}

	/**
	 * Set a new persistence delegate
	 * 
	 * @param persistenceDelegate
	 *            A new persistence delegate or <code>null</code> to revert to a
	 *            default, dummy delegate with no persistence
	 */
	public static void setPersistenceDelegate(
			PersistenceDelegate persistenceDelegate) {
		// A later call replaces the delegate for every existing instance at once.
		if (persistenceDelegate != null)
			sPersistenceDelegate = persistenceDelegate;
		else
			sPersistenceDelegate = new PersistenceDelegate() {

				@Override
				public List<Long> getAll() {
					return new LinkedList<Long>();
				}
			};

	}

	static {
		OfflineItemsIterator.setPersistenceDelegate(null);
	}

	public OfflineItemsIterator(long streamId) {
		// Takes the next value of the counter shared with the other iterator types, so keys from
		// different types do not collide.
		mKey = Iterator.sNextKey.getAndIncrement();
		mStreamId = streamId;
	}

	@Override
	public List<Long> getItems() {
		return sPersistenceDelegate.getAll();
	}

	@Override
	public void removeItem(long id) {
		// Nothing to do
	}

	@Override
	public IteratorOptions getOptions() {
		return OPTIONS;
	}

	@Override
	public int getKey() {
		return mKey;
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public long getStreamId() {
		return mStreamId;
	}

	@Override
	public boolean hasMore() {
		return false;
	}

	@Override
	public boolean isExpired() {
		return false;
	}

	@Override
	public Date getUpdateTime() {
		// A fresh Date on each call, so the update time is always the moment of asking.
		return new Date();
	}

	@Override
	public boolean isLoading() {
		return false;
	}

	@Override
	public boolean loadItems(int count, boolean clear) {
		return loadItems(count, clear, false);
	}

	@Override
	public boolean loadItems(int count, boolean clear, boolean passive) {
		// There is nothing to load, so every call reports false.
		return false;
	}

}
