package com.zaldetra.bhd.smartreporting;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;

/**
 * Recognises the dates a calculated field can hold as a value.
 */
public class DateValidate {

	/**
	 * The hyphenated date forms: year first, day first and month first.
	 */
	private static final String[] DATE_PATTERNS = { "yyyy-MM-dd", "dd-MM-yyyy", "MM-dd-yyyy" };

	private DateValidate() {
	}

	/**
	 * @return true when the whole value is a valid date in one of the hyphenated forms with a
	 *         four-digit year, e.g. "2020-02-29" or "31-12-2019"; false for anything else,
	 *         including null.
	 */
	public static boolean isValidDate(String value) {
		if (value == null) {
			return false;
		}
		String date = value.trim().replace("'", "");
		if (!date.matches("\\d{4}-\\d{1,2}-\\d{1,2}|\\d{1,2}-\\d{1,2}-\\d{4}")) {
			return false;
		}
		for (String pattern : DATE_PATTERNS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			if (format.parse(date, position) != null && position.getIndex() == date.length()) {
				return true;
			}
		}
		return false;
	}
}
