package com.brinorix.util;

/**
 * Argument checks.
 */
public class Validate {

	private Validate() {
	}

	/**
	 * @throws IllegalArgumentException with the message when the value is null
	 */
	public static void notNull(Object value, String message) {
		if (value == null) throw new IllegalArgumentException(message);
	}
}
