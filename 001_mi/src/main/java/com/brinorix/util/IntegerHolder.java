package com.brinorix.util;

import java.io.Serializable;

/**
 * An Integer passed by reference, so that a method can hand back a second result.
 */
public class IntegerHolder implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer value;

	public IntegerHolder(Integer value) {
		this.value = value;
	}

	public IntegerHolder(int value) {
		this.value = Integer.valueOf(value);
	}

	public void set(Integer value) {
		this.value = value;
	}

	public void set(int value) {
		this.value = Integer.valueOf(value);
	}

	public Integer value() {
		return value;
	}

	public Integer integerValue() {
		return value;
	}

	/** The value as an int (0 when there is none). */
	public int intValue() {
		return value == null ? 0 : value.intValue();
	}
}
