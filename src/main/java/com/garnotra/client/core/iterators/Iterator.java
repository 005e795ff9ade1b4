package com.garnotra.client.core.iterators;

import com.garnotra.util.GarnotraException;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An iterator of items over this stream
 */
public interface Iterator {
	/**
	 * Value used when the total number of items is unknown.
	 */
	public static final int TOTAL_ITEMS_UNKNOWN = -1;
	/**
	 * Interface fields are implicitly public static final. This includes sNextKey below, a single
	 * counter shared by every implementation. Keys from server, offline, read and saved iterators
	 * therefore stay distinct for the first 2^32 keys, until the int wraps back to 0.
	 * TOTAL_ITEMS_MANY is Integer.MAX_VALUE and TOTAL_ITEMS_UNKNOWN is -1, so both lie outside any
	 * real count.
	 */
	public static final int TOTAL_ITEMS_MANY = Integer.MAX_VALUE;

	/**
	 * Next available stream key. This should be used by all iterators
	 * constructors to create their keys.
	 */
	static AtomicInteger sNextKey = new AtomicInteger(0);

	/**
	 * Returns the {@link IteratorOptions} for this iterator
	 */
	IteratorOptions getOptions();

	/**
	 * Client-side unique key.
	 * 
	 * @return Client-side key
	 */
	int getKey();

	/**
	 * Returns this iterator ID, or null if this is the first chunk of this
	 * iterator.
	 * 
	 * @return The ID of this iterator
	 */
	String getId();

	/**
	 * Returns a unique ID for the stream this iterator belongs to. This is
	 * mostly for the client to identify iterators by their stream and
	 * parameters.
	 * 
	 * @return The ID of the stream.
	 */
	long getStreamId();

	/**
	 * Are there more items to load.
	 */
	boolean hasMore();

	/**
	 * Is the iterator currently loading items?
	 * 
	 * @return <code>true</code> if the iterator is currently loading items.
	 */
	boolean isLoading();

	/**
	 * Is the cache of this iterator expired?
	 * 
	 * @return <code>true</code> if this cache is expired.
	 */
	boolean isExpired();

	/**
	 * Returns the time of the last successful load.
	 */
	Date getUpdateTime();

	/**
	 * Returns IDs of all currently available items in this iterator.
	 */
	List<Long> getItems();

	/**
	 * Remove the given item from the items list
	 * 
	 * @param id
	 *            The offending item.
	 */
	void removeItem(long id);

	/**
	 * Load at most <code>count</code> items.
	 * 
	 * @param count
	 *            Maximum number of items to load.
	 * @param clear
	 *            Should this iterator's cache be cleaned before the first
	 *            request.
	 * 
	 * @return <code>true</code> if called successfully.
	 * 
	 * @throws GarnotraException
	 *             in case loading failed.
	 * 
	 */
	boolean loadItems(final int count, final boolean clear)
			throws GarnotraException;

	/**
	 * Load at most <code>count</code> items.
	 * 
	 * @param count
	 *            Maximum number of items to load.
	 * @param clear
	 *            Should this iterator's cache be cleaned before the first
	 *            request.
	 * @param passive
	 *            Should this iterator be done in the background.
	 * 
	 * @return <code>true</code> if called successfully.
	 * 
	 * @throws GarnotraException
	 *             in case loading failed.
	 * 
	 */
	boolean loadItems(final int count, final boolean clear,
			final boolean passive) throws GarnotraException;
}
