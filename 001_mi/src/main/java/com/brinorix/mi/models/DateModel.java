package com.brinorix.mi.models;

/**
 * How dates are shown to a user.
 */
public interface DateModel {

	/**
	 * Order of the day, month and year in a date.
	 */
	public enum DateDisplayFormat {
		DayMonthYear,
		MonthDayYear,
		YearMonthDay
	}
}
