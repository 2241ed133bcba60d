/*
 * Checks the two ends that MIReportGeneratorProcess computes for predefined date-period codes.
 * Each case uses one fixed moment, so the expected strings never change with the clock.
 */
package com.brinorix.mi.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

import com.brinorix.mi.process.MIReportGeneratorProcess;

/**
 * The predefined date periods of date filters, as the filter SQL reads their ends through
 * MIReportGeneratorProcess, for the reference time Wednesday 15 May 2024 10:30.
 */
public class DatePeriodTest {

	/**
	 * A new calendar is built on every call. The two ends are joined with " .. " so that one
	 * assertion covers both.
	 */
	private static String period(String code) {
		Calendar now = new GregorianCalendar(2024, Calendar.MAY, 15, 10, 30, 0);
		return MIReportGeneratorProcess.getPredefDateLeftExpr(now, code) + " .. " + MIReportGeneratorProcess.getPredefDateRightExpr(now, code);
	}

	/**
	 * A single-date code gives the same value at both ends and keeps the reference time of 10:30.
	 */
	@Test
	public void singleDatesAreOneEnd() {
		assertEquals("2024-04-30 10:30:00 .. 2024-04-30 10:30:00", period("PREDEF_PREVIOUS_MONTH_END"));
		assertEquals("2024-01-01 10:30:00 .. 2024-01-01 10:30:00", period("PREDEF_PREVIOUS_CALENDAR_QTR_START"));
	}

	@Test
	public void rangesMoveBothEnds() {
		// 15 May 2024 is a Wednesday, so the week before it runs from Sunday 5 May to Saturday 11
		// May.
		assertEquals("2024-05-05 10:30:00 .. 2024-05-11 10:30:00", period("PREDEF_LAST_WEEK"));
		assertEquals("2024-02-01 10:30:00 .. 2024-04-30 10:30:00", period("PREDEF_LAST_3_MONTHS"));
		assertEquals("2024-05-01 10:30:00 .. 2024-05-15 10:30:00", period("PREDEF_THIS_MONTH_TO_DATE"));
	}

	@Test
	public void timeRangesEndNow() {
		// These ranges start at a real time: midnight of Sunday 12 May, and one hour before 10:30.
		assertEquals("2024-05-12 00:00:00 .. 2024-05-15 10:30:00", period("PREDEF_THIS_WEEK_TO_DATE_TIME"));
		assertEquals("2024-05-15 09:30:00 .. 2024-05-15 10:30:00", period("PREDEF_LAST_1_HOUR_TIME"));
	}
}
