package com.brinorix.util;

/**
 * Integer helpers.
 */
public class UtilInteger {

	private UtilInteger() {
	}

	/**
	 * The integer a text holds, or null when it holds none.
	 */
	public static Integer TryParse(String text) {
		if (text == null) return null;
		try {
			return Integer.valueOf(text.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * The integer a text holds, or the default when it holds none.
	 */
	public static Integer TryParse(String text, Integer defaultValue) {
		Integer i = TryParse(text);
		return i == null ? defaultValue : i;
	}

	public static Integer TryParse(String text, int defaultValue) {
		Integer i = TryParse(text);
		return i == null ? Integer.valueOf(defaultValue) : i;
	}

	public static boolean isNullOrZero(Integer value) {
		return value == null || value.intValue() == 0;
	}
}
