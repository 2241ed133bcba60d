/*
 * Writes dates as calendar quarters and reads them back. Both directions work through the one
 * calendar set in the constructor.
 */
package com.brinorix.mi.charting;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formats a date as its calendar quarter, such as "Q1 2014", and reads that form back as the
 * first day of the quarter.
 */
public class QuarterDateFormatter extends DateFormat {
	private static final long serialVersionUID = 1L;

	private static final Pattern QUARTER = Pattern.compile("\\s*[Qq]([1-4])\\s+(\\d{1,4})");

	public QuarterDateFormatter() {
		this.calendar = new GregorianCalendar();
		this.numberFormat = NumberFormat.getIntegerInstance();
	}

	public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
		calendar.setTime(date);
		// Months count from 0, so August (7) gives 7 / 3 + 1 = 3, written as Q3.
		int quarter = calendar.get(Calendar.MONTH) / 3 + 1;
		toAppendTo.append('Q').append(quarter).append(' ').append(calendar.get(Calendar.YEAR));
		return toAppendTo;
	}

	public Date parse(String source, ParsePosition pos) {
		Matcher m = QUARTER.matcher(source);
		m.region(pos.getIndex(), source.length());
		// lookingAt allows text after the match; on failure the index is left unchanged.
		if (!m.lookingAt()) {
			pos.setErrorIndex(pos.getIndex());
			return null;
		}
		calendar.clear();
		// Clearing first zeroes the time of day; Q3 2014 gives month (3 - 1) * 3 = 6, which is
		// July 1.
		calendar.set(Integer.parseInt(m.group(2)), (Integer.parseInt(m.group(1)) - 1) * 3, 1);
		pos.setIndex(m.end());
		return calendar.getTime();
	}
}
