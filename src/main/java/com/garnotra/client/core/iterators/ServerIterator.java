package com.garnotra.client.core.iterators;

import com.garnotra.client.config.Config;
import com.garnotra.client.core.api.CoreApi;
import com.garnotra.client.core.api.IteratorResponse;
import com.garnotra.client.core.events.EventCenter;
import com.garnotra.client.core.items.Item;
import com.garnotra.client.core.items.ItemsStore;
import com.garnotra.log.Log;
import com.garnotra.util.GarnotraException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Basic server iterator.
 */
public class ServerIterator implements Iterator {
	/**
	 * 14 × 60 × 1000 = 840,000 ms, so isExpired turns true 14 minutes after the last successful
	 * load.
	 */
	public static final int TIME_TO_EXPIRE_MILLIS = 14 * 60 * 1000;

	/**
	 * Default persistence delegate is per class, so all iterator instances
	 * share the persistence solution. Set null to disable persistence.
	 */
	public static void setDefaultPersistenceDelegate(
			final PersistenceDelegate delegate) {
		// This is read only by the constructor, so iterators built before a change keep their
		// earlier delegate.
		sDefaultPersistenceDelegate = delegate;
	}

	private final int mKey;
	private final long mStreamId;
	private final IteratorOptions mOptions;
	private String mId;

	private Date mUpdateTime;
	private boolean mHasMore;
	private final List<Long> mItems;

	private boolean mLoading = false;

	private PersistenceDelegate mPersistenceDelegate;
	private static PersistenceDelegate sDefaultPersistenceDelegate;
	private static final String LOGTAG = ServerIterator.class.getSimpleName();

	/**
	 * The persistence delegate can make persistent this iterator.
	 */
	public interface PersistenceDelegate {
		/**
		 * Persist or update an iterator
		 */
		void put(Iterator i);
	}

	/**
	 * Create a new {@link ServerIterator} with the options and current
	 * attributes.
	 * 
	 * @param id
	 *            Optional iterator ID assigned by the server. Leave null for a
	 *            new iterator.
	 * @param updateTime
	 *            Optional iterator update time. If the update time is too old,
	 *            this iterator will expire.
	 * @param hasMore
	 *            If the iterator was partially loaded, get this value from the
	 *            server.
	 * @param items
	 *            The initial list of items to be used for the iterator.
	 * @param streamId
	 *            Source stream ID.
	 * @param options
	 *            The iterator options, as used on the server side.
	 */
	public ServerIterator(final long streamId, final IteratorOptions options,
			final String id, Date updateTime, final boolean hasMore,
			final List<Long> items) {
		if (updateTime == null)
			updateTime = new Date();

		if (items == null)
			throw new IllegalArgumentException(
					"Attempt to create a new Iterator with a null list of items");

		mKey = sNextKey.getAndIncrement();
		mStreamId = streamId;
		mOptions = options;
		mId = id;
		mUpdateTime = updateTime;
		mHasMore = hasMore;
		// The list is copied, so later changes to the caller's list do not affect this iterator.
		mItems = new ArrayList<Long>(items);
		setPersistenceDelegate(sDefaultPersistenceDelegate);
	}

	/**
	 * Create a new {@link ServerIterator} with the options and default, zero
	 * parameters.
	 * 
	 * @param options
	 *            The iterator options, as used on the server side.
	 */
	public ServerIterator(final long streamId, final IteratorOptions options) {
		// A null ID and hasMore true make the first load call iteratorNew.
		this(streamId, options, null, new Date(), true, new ArrayList<Long>());
	}

	public void setPersistenceDelegate(
			final PersistenceDelegate persistenceDelegate) {
		if (persistenceDelegate != null)
			mPersistenceDelegate = persistenceDelegate;
		else
			mPersistenceDelegate = new PersistenceDelegate() {
				// Dummy implementation - Does nothing
				@Override
				public void put(Iterator i) {
					return;
				}
			};
	}

	@Override
	public IteratorOptions getOptions() {
		return mOptions;
	}

	@Override
	public int getKey() {
		return mKey;
	}

	@Override
	public long getStreamId() {
		return mStreamId;
	}

	@Override
	public String getId() {
		synchronized (this) {
			return mId;
		}
	}

	@Override
	public boolean isLoading() {
		synchronized (this) {
			return mLoading;
		}
	}

	@Override
	public boolean isExpired() {
		final long expiryTimeMillis;

		synchronized (this) {
			expiryTimeMillis = mUpdateTime.getTime() + TIME_TO_EXPIRE_MILLIS;
		}

		return expiryTimeMillis < System.currentTimeMillis();
	}

	@Override
	public boolean hasMore() {
		synchronized (this) {
			return mHasMore;
		}
	}

	@Override
	public Date getUpdateTime() {
		synchronized (this) {
			return mUpdateTime;
		}
	}

	@Override
	public List<Long> getItems() {
		synchronized (this) {
			return new LinkedList<Long>(mItems);
		}
	}

	@Override
	public void removeItem(long id) {
		synchronized (this) {
			// Removal is by value, and the iterator is persisted at once so the stored copy drops
			// the ID too.
			mItems.remove(Long.valueOf(id));
			mPersistenceDelegate.put(this);
		}
	}

	@Override
	public boolean loadItems(final int count, final boolean clear)
			throws GarnotraException {
		return loadItems(count, clear, false);
	}

	@Override
	public boolean loadItems(final int count, final boolean clear,
			final boolean passive) throws GarnotraException {
		synchronized (this) {
			// A call made while a load is running returns false at once rather than waiting.
			if (mLoading)
				return false;

			mLoading = true;
		}

		// The snapshot is taken before clearing, so a failed load can restore it.
		final List<Long> previousItems = new ArrayList<Long>(mItems);

		if (clear) {
			synchronized (this) {
				mItems.clear();
			}
		}

		final EventCenter eventCenter = EventCenter.getShared();

		eventCenter.postEvent("iteratorLoadStarted", this);

		boolean gotFalseHasMore = false;
		IteratorResponse response;

		do {
			try {
				long since = 0;
				boolean linksOnly = true;

				// Only RANK sends a time filter and the tweetsLinksOnly setting; other sorts send
				// since 0 and linksOnly true. With timeFilter 24, since is the current epoch
				// seconds minus 86,400.
				if (getOptions().getSort() == IteratorOptions.Sort.RANK) {
					final int sinceHours = Config.getShared().getInt(
							"timeFilter", 0);

					if (sinceHours == 0) {
						since = 0;
					} else {
						final long curTimeSeconds = System.currentTimeMillis() / 1000;
						final long secondsAgo = sinceHours * 60 * 60;

						since = curTimeSeconds - secondsAgo;
					}

					linksOnly = Config.getShared().getBoolean("tweetsLinksOnly");
				}

				// With no ID a new server iterator is started. With an ID, clear selects refresh,
				// which sends no count.
				if (mId == null) {

					response = CoreApi.getShared().iteratorNew(mStreamId,
							getOptions(), count, since, linksOnly, passive);

				} else if (!clear) {
					response = CoreApi.getShared().iteratorNext(mId, count);

				} else {
					// Refresh
					response = CoreApi.getShared().iteratorRefresh(mId);
				}

				// A reply with hasNext but zero items is retried once. A second such reply forces
				// hasNext false and ends the loop.
				if (response.getHasNext()
						&& (response.getItems().size() == 0)) {
					// The server claimed more items but sent none - retry
					// once before giving up
					if (!gotFalseHasMore) {
						gotFalseHasMore = true;
					} else {
						response.setHasNext(false);
						break;
					}
				} else {
					break;
				}
			} catch (final GarnotraException e) {
				// Code 109 on an existing ID drops the ID and items, and the loop retries through
				// iteratorNew. Any other error ends the load and is rethrown.
				if ((mId != null) && (e.getErrorCode() == GarnotraException.INVALID_ITERATOR_ID)) {
					Log.w(LOGTAG,
							"Iterator expired on the server, retrying with a new iterator");

					synchronized (this) {
						mId = null;
						mItems.clear();
					}
				} else {
					// The previous items come back only if the list is empty, as after clear or a
					// 109 reset.
					synchronized (this) {
						mLoading = false;

						// Error in loading items, restore previous items if needed
						if (mItems.isEmpty()) {
							mItems.addAll(previousItems);
						}
					}

					eventCenter.postEvent("iteratorLoadFinished", this, e);

					throw e;
				}
			}
		} while (true);

		// mId is still null here on a first load or after a 109 reset, so both count as a reload.
		final boolean didReload = clear || mId == null;

		// Update internal variables
		final Collection<Item> items = response.getItems();
		// Items go into the shared store before their IDs are appended to mItems.
		ItemsStore.getShared().put(items);

		synchronized (this) {
			for (Item i : items) {
				mItems.add(i.getId());
			}

			mId = response.getId();
			mHasMore = response.getHasNext();
			mUpdateTime = new Date();
			// mLoading is cleared together with the new state under one lock, so the next load
			// sees the new ID.
			mLoading = false;
		}

		eventCenter.postEvent("iteratorLoadFinished", this,
				"reload", didReload);

		mPersistenceDelegate.put(this);

		return true;
	}

}
