/*
 * Wraps a single Sort value that picks the order of an iterator's items; equality, hash code and
 * string form all derive from that value alone.
 */
package com.garnotra.client.core.iterators;

import java.io.Serializable;

/**
 * An iterator helper, implemented as an immutable class.
 */
public class IteratorOptions implements Serializable {
	private static final long serialVersionUID = 3095381061434449215L;

	public enum Sort {
		RANK, PUBLISH_TIME, CREATION_TIME, READ_TIME
	}

	private final Sort mSort;

	public IteratorOptions(final Sort sort) {
		mSort = sort;
	}

	/**
	 * Pairs with toString, which returns the constant's name; valueOf throws
	 * IllegalArgumentException unless the name matches a constant exactly, such as RANK.
	 */
	public IteratorOptions(final String sortName) {
		mSort = Sort.valueOf(sortName);
	}

	public Sort getSort() {
		return mSort;
	}

	public String toString() {
		return mSort.name();
	}

	public int hashCode() {
		return mSort.ordinal();
	}

	public boolean equals(final Object o) {
		if (o instanceof IteratorOptions) {
			final IteratorOptions io = (IteratorOptions) o;

			if (mSort == io.mSort) {
				return true;
			}
		}

		return false;
	}
}
