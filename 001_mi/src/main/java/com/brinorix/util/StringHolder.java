package com.brinorix.util;

import java.io.Serializable;

/**
 * A String passed by reference, so that a method can hand back a second result.
 */
public class StringHolder implements Serializable {

	private static final long serialVersionUID = 1L;

	private String value;

	public StringHolder() {
	}

	public StringHolder(String value) {
		this.value = value;
	}

	public void set(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}

	public String Value() {
		return value;
	}
}
