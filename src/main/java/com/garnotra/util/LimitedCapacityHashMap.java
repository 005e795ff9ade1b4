/*
 * Bounded map that drops its least recently accessed entry once size exceeds the limit given at
 * construction, giving LRU cache behaviour.
 */
package com.garnotra.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class LimitedCapacityHashMap <K, V> extends LinkedHashMap<K, V>
{
	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
	{
		// Checked after each insertion; with a limit of 2, a third put makes size 3, so the eldest
		// entry is evicted.
		return size() > mMaxEntries;
	}
	
	public LimitedCapacityHashMap(final int maxEntries)
	{
		// The third argument true selects access order, so get calls also refresh an entry's
		// position.
		super(maxEntries, DEFAULT_LOAD_FACTOR, true);
		
		if (maxEntries < 1)
			throw new IllegalArgumentException("Attempt to initialize a LimitedCapacityHashMap with invalid capacity: "+maxEntries);
		
		mMaxEntries = maxEntries;
	}
	
	private static final float DEFAULT_LOAD_FACTOR = 0.75f;
	private static final long serialVersionUID = 3375677694956338505L;
	private final int mMaxEntries;
}
