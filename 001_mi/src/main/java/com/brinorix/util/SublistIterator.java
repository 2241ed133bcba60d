package com.brinorix.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Cuts a collection into lists of at most a given size (e.g. for SQL IN lists of bounded length).
 *
 * @param <T> type of the elements
 */
public class SublistIterator<T> implements Iterator<List<T>>, Iterable<List<T>> {

	private final List<T> items;
	private final int size;
	private int position = 0;

	/**
	 * @param items the elements (in their iteration order)
	 * @param size the largest size of a list
	 */
	public SublistIterator(Collection<T> items, int size) {
		this.items = items == null ? new ArrayList<T>() : new ArrayList<T>(items);
		this.size = size < 1 ? 1 : size;
	}

	public boolean hasNext() {
		return position < items.size();
	}

	public List<T> next() {
		if (!hasNext()) throw new NoSuchElementException();
		int end = Math.min(position + size, items.size());
		List<T> sub = new ArrayList<T>(items.subList(position, end));
		position = end;
		return sub;
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}

	/** A new iteration over the lists, from the first. */
	public Iterator<List<T>> iterator() {
		return new SublistIterator<T>(items, size);
	}
}
