package com.brinorix.util;

import java.io.Serializable;

/**
 * A key with a value, e.g. a URL parameter or a regular-expression replacement.
 *
 * @param <T> type of the value
 */
public class KeyValuePair<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private String key;
	private T value;

	public KeyValuePair(String key, T value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public T getValue() {
		return value;
	}
}
