package com.brinorix.mi.util;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A map whose values are found by a fixed number of keys together.
 *
 * @param <V> the type of the values
 */
public class MultiKeyMap<V> implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final int keyCount;
	private final Map<List<Object>, V> values = new HashMap<List<Object>, V>();

	/**
	 * @param keyCount how many keys find a value
	 */
	public MultiKeyMap(int keyCount)
	{
		this.keyCount = keyCount;
	}

	private List<Object> key(Object[] keys)
	{
		if (keys == null || keys.length != keyCount)
			throw new IllegalArgumentException("Expected " + keyCount + " keys");
		return Arrays.asList(keys);
	}

	/**
	 * Puts a value under the keys, replacing the one there.
	 */
	public void addVal(V value, Object... keys)
	{
		values.put(key(keys), value);
	}

	/**
	 * @return the value under the keys, or null
	 */
	public V getVal(Object... keys)
	{
		return values.get(key(keys));
	}
}
