package com.brinorix.util;

/**
 * Double helpers.
 */
public class UtilDouble {

	private UtilDouble() {
	}

	/**
	 * The number a text holds, or the default when it holds none.
	 */
	public static Double TryParse(String text, Double defaultValue) {
		if (text == null) return defaultValue;
		try {
			return Double.valueOf(text.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
