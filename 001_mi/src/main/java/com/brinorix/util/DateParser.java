package com.brinorix.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads dates written in the usual forms (ISO, day month-name year, ...).
 */
public class DateParser {

	private static final String[] PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd",
			"dd-MMM-yyyy", "dd MMM yyyy", "d MMM yyyy", "MMM d, yyyy", "MMM dd yyyy", "EEE MMM dd HH:mm:ss zzz yyyy",
			"dd/MM/yyyy" };

	private DateParser() {
	}

	/**
	 * The date a text holds (month names in the locale given); null when it holds none.
	 */
	public static Date toUtilDate(String text, Locale locale) {
		if (text == null || text.trim().length() == 0) return null;
		String s = text.trim();
		for (String p : PATTERNS) {
			SimpleDateFormat f = new SimpleDateFormat(p, locale != null ? locale : Locale.getDefault());
			f.setLenient(false);
			try {
				return f.parse(s);
			} catch (ParseException e) {
				// next pattern
			}
		}
		return null;
	}
}
