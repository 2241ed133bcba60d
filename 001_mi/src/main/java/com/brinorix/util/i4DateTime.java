package com.brinorix.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Dates and times in a time zone, and the forms the repository keeps them in: a date, a time of
 * day in seconds, and a GMT date-time as the number yyyyMMddHHmmss.
 */
public class i4DateTime {

	private GregorianCalendar cal;

	/**
	 * Now, in the server's time zone.
	 */
	public i4DateTime() {
		cal = new GregorianCalendar();
	}

	/**
	 * Now, in a time zone (e.g. "GMT"; null for the server's).
	 */
	public i4DateTime(String timezoneCode) {
		cal = new GregorianCalendar(zone(timezoneCode));
	}

	/**
	 * A date and a time of day in a time zone.
	 *
	 * @param date the day
	 * @param timeInSeconds seconds after midnight (null: midnight)
	 * @param timezoneCode the time zone (null: the server's)
	 */
	public i4DateTime(Date date, Integer timeInSeconds, String timezoneCode) {
		GregorianCalendar day = new GregorianCalendar();
		day.setTime(date);
		cal = new GregorianCalendar(zone(timezoneCode));
		cal.clear();
		cal.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		if (timeInSeconds != null) cal.add(Calendar.SECOND, timeInSeconds.intValue());
	}

	private static TimeZone zone(String timezoneCode) {
		if (timezoneCode == null || timezoneCode.trim().length() == 0) return TimeZone.getDefault();
		return TimeZone.getTimeZone(timezoneCode.trim());
	}

	/** The calendar of this date-time (changes to it change this date-time). */
	public GregorianCalendar getCalGregorianCalendar() {
		return cal;
	}

	/** This date-time as yyyyMMddHHmmss in its time zone. */
	public BigDecimal getCalDateTime() {
		return getAsYYMMDDhhmmss(cal);
	}

	/** The time of day of this date-time in seconds. */
	public Integer getCalTimeInSeconds() {
		return getCalTimeInSeconds(cal);
	}

	/** The day of this date-time. */
	public java.sql.Date getCurrentSQLDate() {
		return getAsSQLDate(cal);
	}

	// ------------------------------------------------------------------ conversions

	/**
	 * A date-time as the number yyyyMMddHHmmss, in the calendar's time zone.
	 */
	public static BigDecimal getAsYYMMDDhhmmss(Calendar c) {
		long v = c.get(Calendar.YEAR) * 10000000000L + (c.get(Calendar.MONTH) + 1) * 100000000L
				+ c.get(Calendar.DAY_OF_MONTH) * 1000000L + c.get(Calendar.HOUR_OF_DAY) * 10000L + c.get(Calendar.MINUTE) * 100L
				+ c.get(Calendar.SECOND);
		return BigDecimal.valueOf(v);
	}

	/**
	 * The calendar of a date-time number yyyyMMddHHmmss in a time zone; null for null.
	 */
	public static Calendar getAsCalendar(BigDecimal dateTime, String timezoneCode) {
		if (dateTime == null) return null;
		long v = dateTime.longValue();
		GregorianCalendar c = new GregorianCalendar(zone(timezoneCode));
		c.clear();
		int second = (int) (v % 100);
		v /= 100;
		int minute = (int) (v % 100);
		v /= 100;
		int hour = (int) (v % 100);
		v /= 100;
		int day = (int) (v % 100);
		v /= 100;
		int month = (int) (v % 100);
		v /= 100;
		c.set((int) v, month - 1, day, hour, minute, second);
		return c;
	}

	/**
	 * The day of a calendar (as seen in its time zone) as a date.
	 */
	public static java.sql.Date getAsSQLDate(Calendar c) {
		Calendar local = Calendar.getInstance();
		local.clear();
		local.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		return new java.sql.Date(local.getTimeInMillis());
	}

	/**
	 * The day of a GMT date-time number yyyyMMddHHmmss as a date; null for null.
	 */
	public static java.sql.Date getAsSQLDate(BigDecimal dateTime) {
		if (dateTime == null) return null;
		return getAsSQLDate(getAsCalendar(dateTime, "GMT"));
	}

	/** The time of day of a calendar in seconds. */
	public static Integer getTimeInSeconds(Calendar c) {
		return Integer.valueOf(c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND));
	}

	/** The time of day of a calendar in seconds. */
	public static Integer getCalTimeInSeconds(Calendar c) {
		return getTimeInSeconds(c);
	}

	/**
	 * A date at a time of day (seconds after midnight) as the date-time number yyyyMMddHHmmss.
	 */
	public static BigDecimal convertToTimestamp(Date date, Integer timeInSeconds) {
		if (date == null) return null;
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		if (timeInSeconds != null) c.add(Calendar.SECOND, timeInSeconds.intValue());
		return getAsYYMMDDhhmmss(c);
	}

	/**
	 * Whole days from one day to another (negative when the second is earlier).
	 */
	public static int daysBetween(Calendar from, Calendar to) {
		long a = Date.UTC(from.get(Calendar.YEAR) - 1900, from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		long b = Date.UTC(to.get(Calendar.YEAR) - 1900, to.get(Calendar.MONTH), to.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		return (int) ((b - a) / (24L * 3600 * 1000));
	}

	// ------------------------------------------------------------------ now

	/** Today in a time zone. */
	public static java.sql.Date getCurrentDate(String timezoneCode) {
		return getAsSQLDate(new GregorianCalendar(zone(timezoneCode)));
	}

	/** Yesterday in a time zone. */
	public static java.sql.Date getYesterdayDate(String timezoneCode) {
		GregorianCalendar c = new GregorianCalendar(zone(timezoneCode));
		c.add(Calendar.DAY_OF_MONTH, -1);
		return getAsSQLDate(c);
	}

	/** Now in GMT as yyyyMMddHHmmss. */
	public static BigDecimal getCurrentDateTime() {
		return getAsYYMMDDhhmmss(new GregorianCalendar(TimeZone.getTimeZone("GMT")));
	}

	/**
	 * Now as a timestamp holding the wall-clock time of a time zone.
	 */
	public static Timestamp getCurrentTimestamp(String timezoneCode) {
		GregorianCalendar c = new GregorianCalendar(zone(timezoneCode));
		Calendar local = Calendar.getInstance();
		local.clear();
		local.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY),
				c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
		local.set(Calendar.MILLISECOND, c.get(Calendar.MILLISECOND));
		return new Timestamp(local.getTimeInMillis());
	}

	/** Whether a date is today in a time zone. */
	public static boolean isToday(String timezoneCode, Date date) {
		return sameDay(getCurrentDate(timezoneCode), date);
	}

	/** Whether a date is yesterday in a time zone. */
	public static boolean isYesterday(String timezoneCode, Date date) {
		return sameDay(getYesterdayDate(timezoneCode), date);
	}

	private static boolean sameDay(Date day, Date date) {
		if (date == null) return false;
		Calendar a = Calendar.getInstance();
		a.setTime(day);
		Calendar b = Calendar.getInstance();
		b.setTime(date);
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}
}
