package com.brinorix.util;

import java.io.Serializable;

/**
 * A time of day as the hour, minute and second fields of a form.
 */
public class TimeStr implements Serializable {

	private static final long serialVersionUID = 1L;

	private int h;
	private int m;
	private int s;

	public TimeStr() {
	}

	/**
	 * @param timeInSeconds seconds after midnight (null: midnight)
	 */
	public TimeStr(Integer timeInSeconds) {
		int t = timeInSeconds == null ? 0 : timeInSeconds.intValue();
		h = t / 3600;
		m = (t % 3600) / 60;
		s = t % 60;
	}

	/**
	 * Sets the time.
	 *
	 * @param amPm "AM" or "PM" when the hour is on a 12 hour clock; null for 24 hours
	 */
	public void set(int hour, int minute, int second, String amPm) {
		int hr = hour;
		if ("PM".equalsIgnoreCase(amPm) && hr < 12) hr += 12;
		if ("AM".equalsIgnoreCase(amPm) && hr == 12) hr = 0;
		this.h = hr;
		this.m = minute;
		this.s = second;
	}

	public int getH() {
		return h;
	}

	public void setH(int h) {
		this.h = h;
	}

	public void setH(Integer h) {
		this.h = h == null ? 0 : h.intValue();
	}

	public int getM() {
		return m;
	}

	public void setM(int m) {
		this.m = m;
	}

	public void setM(Integer m) {
		this.m = m == null ? 0 : m.intValue();
	}

	public int getS() {
		return s;
	}

	public void setS(int s) {
		this.s = s;
	}

	/** The time as hh:mm:ss. */
	@Override
	public String toString() {
		return String.format("%02d:%02d:%02d", h, m, s);
	}
}
