package com.brinorix.util;

/**
 * CSS declarations of the text settings of a storyboard theme; "" when a setting has no value.
 */
public class ThemeUtil {

	private ThemeUtil() {
	}

	public static String getTextFont(String font) {
		if (UtilString.isNullOrEmpty(font)) return "";
		return "font-family: " + font + ";";
	}

	/** A size without a unit is taken in pixels. */
	public static String getTextSize(String size) {
		if (UtilString.isNullOrEmpty(size)) return "";
		String s = size.trim();
		return "font-size: " + (UtilString.isPureNumeric(s) ? s + "px" : s) + ";";
	}

	public static String getTextWeight(String weight) {
		if (UtilString.isNullOrEmpty(weight)) return "";
		return "font-weight: " + weight + ";";
	}

	public static String getTextColour(String colour) {
		if (UtilString.isNullOrEmpty(colour)) return "";
		return "color: " + colour + ";";
	}
}
