package com.brinorix.mi.util;

import java.io.Serializable;
import java.util.Calendar;

/**
 * One step that moves a date: add to or set a java.util.Calendar field, set a field to its lowest
 * or highest value, or move to the start or end of the week, quarter, financial quarter or
 * financial year.
 */
public class CalendarCommand implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * What the step does.
	 */
	public enum CmdType
	{
		/** Adds the amount to the field. */
		ADD_AMOUNT,
		/** Sets the field to the amount. */
		SET_AMOUNT,
		/** Sets the field to its lowest value. */
		SET_MIN,
		/** Sets the field to its highest value. */
		SET_MAX,
		/** Moves back to the first day of the week. */
		SET_WEEK_START,
		/** Moves on to the last day of the week. */
		SET_WEEK_END,
		/** Moves to the first day of the calendar quarter. */
		SET_QUARTER_START,
		/** Moves to the last day of the calendar quarter. */
		SET_QUARTER_END,
		/** Moves to the first day of the financial quarter. */
		SET_FIN_QUARTER_START,
		/** Moves to the last day of the financial quarter. */
		SET_FIN_QUARTER_END,
		/** Moves to the first day of the financial year. */
		SET_FIN_YEAR_START,
		/** Moves to the last day of the financial year. */
		SET_FIN_YEAR_END
	}

	private final CmdType type;
	private final int field;
	private final int amount;

	/**
	 * @param type what the step does
	 * @param field the Calendar field it works on (not used by the week, quarter and year steps)
	 */
	public CalendarCommand(CmdType type, int field)
	{
		this(type, field, 0);
	}

	/**
	 * @param type what the step does
	 * @param field the Calendar field it works on
	 * @param amount the amount added or set
	 */
	public CalendarCommand(CmdType type, int field, int amount)
	{
		this.type = type;
		this.field = field;
		this.amount = amount;
	}

	/**
	 * Moves the date.
	 *
	 * @param cal the date, changed in place
	 * @param finYearStartMonth the month the financial year starts in (Calendar.JANUARY ...)
	 */
	public void apply(Calendar cal, int finYearStartMonth)
	{
		switch (type)
		{
			case ADD_AMOUNT:
				cal.add(field, amount);
				break;
			case SET_AMOUNT:
				cal.set(field, amount);
				break;
			case SET_MIN:
				cal.set(field, cal.getActualMinimum(field));
				break;
			case SET_MAX:
				cal.set(field, cal.getActualMaximum(field));
				break;
			case SET_WEEK_START:
				while (cal.get(Calendar.DAY_OF_WEEK) != cal.getFirstDayOfWeek())
					cal.add(Calendar.DAY_OF_MONTH, -1);
				break;
			case SET_WEEK_END:
			{
				int last = cal.getFirstDayOfWeek() == Calendar.SUNDAY ? Calendar.SATURDAY : cal.getFirstDayOfWeek() - 1;
				while (cal.get(Calendar.DAY_OF_WEEK) != last)
					cal.add(Calendar.DAY_OF_MONTH, 1);
				break;
			}
			case SET_QUARTER_START:
				setPeriodStart(cal, Calendar.JANUARY, 3);
				break;
			case SET_QUARTER_END:
				setPeriodStart(cal, Calendar.JANUARY, 3);
				toPeriodEnd(cal, 3);
				break;
			case SET_FIN_QUARTER_START:
				setPeriodStart(cal, finYearStartMonth, 3);
				break;
			case SET_FIN_QUARTER_END:
				setPeriodStart(cal, finYearStartMonth, 3);
				toPeriodEnd(cal, 3);
				break;
			case SET_FIN_YEAR_START:
				setPeriodStart(cal, finYearStartMonth, 12);
				break;
			case SET_FIN_YEAR_END:
				setPeriodStart(cal, finYearStartMonth, 12);
				toPeriodEnd(cal, 12);
				break;
			default:
				break;
		}
	}

	/**
	 * Moves to the first day of the period of the given length (in months) that contains the
	 * date, periods being counted from the given start month.
	 */
	private static void setPeriodStart(Calendar cal, int startMonth, int months)
	{
		int month = cal.get(Calendar.MONTH);
		int offset = ((month - startMonth) % 12 + 12) % 12;
		int back = offset % months;
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.add(Calendar.MONTH, -back);
	}

	/**
	 * From the first day of a period, moves to its last day.
	 */
	private static void toPeriodEnd(Calendar cal, int months)
	{
		cal.add(Calendar.MONTH, months - 1);
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
	}
}
