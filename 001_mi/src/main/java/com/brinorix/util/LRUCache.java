package com.brinorix.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache of limited size whose entries also expire: the least recently used entry goes when the
 * cache is full, and an entry older than the maximum age is not handed out.
 */
public class LRUCache<K, V> {

	private static class Entry<V> {
		V value;
		long created;
		long hits;

		Entry(V value) {
			this.value = value;
			this.created = System.currentTimeMillis();
		}
	}

	private final int cacheSize;
	private final long maxAge;
	private final LinkedHashMap<K, Entry<V>> map;
	private long hits = 0;
	private long misses = 0;

	/**
	 * @param cacheSize most entries held (null or below 1: 100)
	 * @param maxAge milliseconds an entry is valid (null or 0: no limit)
	 */
	public LRUCache(Integer cacheSize, Long maxAge) {
		this.cacheSize = (cacheSize == null || cacheSize.intValue() < 1) ? 100 : cacheSize.intValue();
		this.maxAge = maxAge == null ? 0 : maxAge.longValue();
		this.map = new LinkedHashMap<K, Entry<V>>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			protected boolean removeEldestEntry(Map.Entry<K, Entry<V>> eldest) {
				if (size() > LRUCache.this.cacheSize) {
					removingKey(eldest.getKey(), eldest.getValue().value);
					return true;
				}
				return false;
			}
		};
	}

	public synchronized V get(K key) {
		Entry<V> e = map.get(key);
		if (e == null) {
			misses++;
			return null;
		}
		if (maxAge > 0 && System.currentTimeMillis() - e.created > maxAge) {
			map.remove(key);
			removingKey(key, e.value);
			misses++;
			return null;
		}
		e.hits++;
		hits++;
		return e.value;
	}

	public synchronized V put(K key, V value) {
		Entry<V> old = map.put(key, new Entry<V>(value));
		return old == null ? null : old.value;
	}

	public synchronized V remove(K key) {
		Entry<V> old = map.remove(key);
		if (old == null) return null;
		removingKey(key, old.value);
		return old.value;
	}

	public synchronized void clear() {
		for (Map.Entry<K, Entry<V>> e : new ArrayList<Map.Entry<K, Entry<V>>>(map.entrySet())) {
			removingKey(e.getKey(), e.getValue().value);
		}
		map.clear();
	}

	/**
	 * Called for every entry that leaves the cache (removed, expired, pushed out or cleared).
	 * Subclasses release what the entry holds; the cache itself keeps nothing else.
	 */
	public void removingKey(Object key, Object value) {
		// the cache holds nothing beyond the entry itself
	}

	/** Most entries the cache holds. */
	public int getCacheSize() {
		return cacheSize;
	}

	/** Entries held now (expired ones are dropped first). */
	public synchronized int getCurrentSize() {
		if (maxAge > 0) {
			long now = System.currentTimeMillis();
			for (Iterator<Map.Entry<K, Entry<V>>> it = map.entrySet().iterator(); it.hasNext();) {
				Map.Entry<K, Entry<V>> e = it.next();
				if (now - e.getValue().created > maxAge) {
					it.remove();
					removingKey(e.getKey(), e.getValue().value);
				}
			}
		}
		return map.size();
	}

	/** Milliseconds an entry is valid (0: no limit). */
	public long getMaxAge() {
		return maxAge;
	}

	/**
	 * Statistics of the cache: size, hits and misses, and per entry its key, age and hits.
	 */
	public synchronized ArrayList<KeyValuePair<String>> getCacheStats() {
		ArrayList<KeyValuePair<String>> stats = new ArrayList<KeyValuePair<String>>();
		stats.add(new KeyValuePair<String>("size", String.valueOf(map.size())));
		stats.add(new KeyValuePair<String>("maxsize", String.valueOf(cacheSize)));
		stats.add(new KeyValuePair<String>("hits", String.valueOf(hits)));
		stats.add(new KeyValuePair<String>("misses", String.valueOf(misses)));
		long now = System.currentTimeMillis();
		for (Map.Entry<K, Entry<V>> e : map.entrySet()) {
			stats.add(new KeyValuePair<String>(String.valueOf(e.getKey()), "age " + (now - e.getValue().created) / 1000 + "s, hits "
					+ e.getValue().hits));
		}
		return stats;
	}
}
