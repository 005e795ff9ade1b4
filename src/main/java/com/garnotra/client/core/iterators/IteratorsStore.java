package com.garnotra.client.core.iterators;

import com.garnotra.client.core.streams.Stream;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Keeps all iterators in one place, so that the same iterators used throughout
 * the application.
 */
public class IteratorsStore {

	private static final IteratorsStore sInstance = new IteratorsStore();
	private PersistenceDelegate mPersistenceDelegate;

	private final Collection<Iterator> mIterators = new ArrayList<Iterator>();

	/**
	 * Find a suitable (loaded or persisted) iterator for the given stream and
	 * options, or create a new one.
	 * 
	 * @param stream
	 *            Source stream.
	 * @param iteratorOptions
	 *            Required iterator options.
	 * @param allowExpired
	 *            Allow returning an expired iterator
	 * @return A suitable iterator
	 */
	public Iterator get(final Stream stream,
			final IteratorOptions iteratorOptions, final boolean allowExpired) {
		Iterator iterator = null;
		final long streamId = stream.getId();

		// The lock is held across the persistence lookup and stream.newIterator, so two callers
		// cannot both create an iterator for the same stream and options.
		synchronized (this) {
			Iterator i;

			for (final java.util.Iterator<Iterator> iter = mIterators
					.iterator(); iter.hasNext();) {
				i = iter.next();

				// Matching uses stream ID and options only, and memory is searched before
				// persistence.
				if ((i.getStreamId() == streamId)
						&& i.getOptions().equals(iteratorOptions)) {
					iterator = i;
					break;
				}
			}

			if (iterator == null) {
				iterator = mPersistenceDelegate.get(streamId, iteratorOptions);
			}

			// An expired match is dropped from memory and from persistence, then replaced by a
			// fresh iterator from the stream.
			if ((iterator != null) && !allowExpired) {
				// Check for expiry
				if (iterator.isExpired()) {
					// Remove this iterator

					remove(iterator);

					iterator = null;
				}
			}

			if (iterator == null) {
				iterator = stream.newIterator(iteratorOptions);
			}

			if (!mIterators.contains(iterator)) {
				mIterators.add(iterator);
			}

			return iterator;
		}
	}

	/**
	 * Retrieve an existing iterator with the given key.
	 * 
	 * @param key
	 *            The client-side key of this iterator
	 * @return The iterator if any.
	 */
	public Iterator get(int key) {
		Iterator iterator = null;

		synchronized (this) {
			// Only loaded iterators are searched; persisted ones are not consulted. A key with no
			// match yields null.
			for (java.util.Iterator<Iterator> iter = mIterators.iterator(); iter
					.hasNext();) {
				Iterator current = iter.next();

				if (current.getKey() == key) {
					iterator = current;
					break;
				}
			}
		}

		return iterator;
	}

	/**
	 * This is not synchronized itself, so callers must hold this store's lock.
	 */
	private void remove(Iterator iterator) {
		mIterators.remove(iterator);
		mPersistenceDelegate.remove(iterator);
	}

	/**
	 * Clears this store from all loaded iterators, and if any persisted ones,
	 * remove them as well with the use of the {@link PersistenceDelegate}
	 */
	public void clear() {
		synchronized (this) {
			mIterators.clear();
			// Persisted iterators are cleared too, when the delegate supports it.
			mPersistenceDelegate.clear();
		}
	}

	/**
	 * Installs the no-op delegate, so mPersistenceDelegate is never null and no call site needs a
	 * null check.
	 */
	public IteratorsStore() {
		setPersistenceDelegate(null);
	}

	/**
	 * Set the persistence delegate for this store.
	 * 
	 * @param persistenceDelegate
	 *            A persistence delegate or null to disable persistency
	 */
	public void setPersistenceDelegate(
			final PersistenceDelegate persistenceDelegate) {
		if (persistenceDelegate != null) {
			mPersistenceDelegate = persistenceDelegate;
		} else {
			// Set dummy implementation
			mPersistenceDelegate = new PersistenceDelegate() {

				@Override
				public Iterator get(long streamId, IteratorOptions iteratorOptions) {
					return null;
				}

				@Override
				public void remove(Iterator i) {
					// Nothing
				}

				@Override
				public void clear() {
					// Nothing
				}
			};
		}
	}

	/**
	 * Get the common, shared (singleton) IteratorsStore.
	 * 
	 * @return A shared, common IteratorsStore.
	 */
	public static IteratorsStore getShared() {
		return sInstance;
	}

	/**
	 * Encapsulates all persistency methods
	 */
	public static interface PersistenceDelegate {
		/**
		 * Return a matching iterator from your persistency source
		 * 
		 * @param iteratorOptions
		 *            Required iterator options.
		 * @param streamId
		 *            Source stream
		 * @return The matching iterator, if any or null
		 */
		Iterator get(long streamId, IteratorOptions iteratorOptions);

		/**
		 * Remove an iterator from the persistency - this may not necessarily be
		 * supported, depending on the persistency implementation.
		 * 
		 * @param i
		 *            Iterator to be removed.
		 */
		void remove(Iterator i);

		/**
		 * Clears all persisted iterators - this may not necessarily be
		 * supported, depending on the persistency implementation.
		 */
		void clear();
	}
}
