package com.brinorix.util;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * A date as the year, month and day fields of a form.
 */
public class DateStr implements Serializable {

	private static final long serialVersionUID = 1L;

	private String y;
	private String m;
	private String d;

	public DateStr() {
	}

	public DateStr(Date date) {
		if (date != null) {
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			set(c);
		}
	}

	public DateStr(Calendar cal) {
		if (cal != null) set(cal);
	}

	private void set(Calendar c) {
		y = String.valueOf(c.get(Calendar.YEAR));
		m = String.valueOf(c.get(Calendar.MONTH) + 1);
		d = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * A date from "yyyy-MM-dd" (a time after it is ignored); empty fields for null or "".
	 */
	public static DateStr parseDate(String text) {
		DateStr ds = new DateStr();
		if (text == null || text.trim().length() == 0) return ds;
		String s = text.trim();
		if (s.length() > 10) s = s.substring(0, 10);
		String[] parts = s.split("[-/]");
		if (parts.length == 3) {
			ds.y = parts[0];
			ds.m = parts[1];
			ds.d = parts[2];
		}
		return ds;
	}

	/**
	 * The date of the fields; null when one is missing or they make no date.
	 */
	public java.sql.Date getDate() {
		if (UtilString.isNullOrEmpty(y) || UtilString.isNullOrEmpty(m) || UtilString.isNullOrEmpty(d)) return null;
		try {
			Calendar c = Calendar.getInstance();
			c.clear();
			c.setLenient(false);
			c.set(Integer.parseInt(y.trim()), Integer.parseInt(m.trim()) - 1, Integer.parseInt(d.trim()));
			return new java.sql.Date(c.getTimeInMillis());
		} catch (RuntimeException e) {
			return null;
		}
	}

	public String getY() {
		return y;
	}

	public void setY(String y) {
		this.y = y;
	}

	public String getM() {
		return m;
	}

	public void setM(String m) {
		this.m = m;
	}

	public String getD() {
		return d;
	}

	public void setD(String d) {
		this.d = d;
	}

	/** The date as yyyy-MM-dd; empty when the fields make no date. */
	@Override
	public String toString() {
		java.sql.Date date = getDate();
		return date == null ? "" : date.toString();
	}
}
