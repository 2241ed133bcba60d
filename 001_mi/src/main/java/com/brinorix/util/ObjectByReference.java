package com.brinorix.util;

import java.io.Serializable;

/**
 * A value passed by reference, so that a method can hand back a second result.
 *
 * @param <T> type of the value
 */
public class ObjectByReference<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private T value;

	public ObjectByReference() {
	}

	public ObjectByReference(T value) {
		this.value = value;
	}

	public void set(T value) {
		this.value = value;
	}

	public T value() {
		return value;
	}
}
