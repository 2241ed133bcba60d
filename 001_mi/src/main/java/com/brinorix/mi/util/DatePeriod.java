package com.brinorix.mi.util;

import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A predefined relative date period (today, this month, last 7 days ...): its code, its name and
 * the steps that move a reference date to its start (left) and its end (right). A period with no
 * right steps (null) is a single date and ends where it starts; with an empty list of right steps
 * it ends at the reference date.
 */
public class DatePeriod implements Serializable
{
	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(DatePeriod.class);

	private final String code;
	private final String nameKey;
	private final String unit;
	private final List<CalendarCommand> leftCommands;
	private final List<CalendarCommand> rightCommands;

	/**
	 * @param code the period's code
	 * @param nameKey the message key of its name
	 * @param unit the unit it is measured in (DAY, WEEK, MONTH, QUARTER, YEAR)
	 * @param leftCommands the steps to its start, null for none
	 * @param rightCommands the steps to its end, null for a single date
	 */
	public DatePeriod(String code, String nameKey, String unit, List<CalendarCommand> leftCommands, List<CalendarCommand> rightCommands)
	{
		this.code = code;
		this.nameKey = nameKey;
		this.unit = unit;
		this.leftCommands = leftCommands;
		this.rightCommands = rightCommands;
	}

	public String getCode()
	{
		return code;
	}

	/**
	 * @return the period's name in the default language
	 */
	public String getName()
	{
		return UtilString.getResourceString(nameKey);
	}

	public String getUnit()
	{
		return unit;
	}

	/**
	 * @param dt the reference date (not changed)
	 * @param ipOrg the organisation whose first day of the week (FIRSTDAYOFWEEK) and first month
	 *            of the financial year (FINANCIALYEARSTART, 1 to 12) apply, null for the defaults
	 * @return the start of the period
	 */
	public Calendar getLeft(Calendar dt, Integer ipOrg)
	{
		return move(dt, ipOrg, leftCommands);
	}

	/**
	 * @return the end of the period (see getLeft)
	 */
	public Calendar getRight(Calendar dt, Integer ipOrg)
	{
		return move(dt, ipOrg, rightCommands == null ? leftCommands : rightCommands);
	}

	private static Calendar move(Calendar dt, Integer ipOrg, List<CalendarCommand> commands)
	{
		Calendar cal = (Calendar) dt.clone();
		int finYearStart = Calendar.JANUARY;
		if (ipOrg != null)
		{
			try
			{
				OrgCache cache = OrgCache.getInstance();
				String firstDay = cache.getOrgParm(ipOrg, "FIRSTDAYOFWEEK");
				if (!UtilString.isNullOrEmpty(firstDay))
					cal.setFirstDayOfWeek(Integer.parseInt(firstDay.trim()));
				String finStart = cache.getOrgParm(ipOrg, "FINANCIALYEARSTART");
				if (!UtilString.isNullOrEmpty(finStart))
					finYearStart = Integer.parseInt(finStart.trim()) - 1;
			}
			catch (Exception e)
			{
				logger.debug("Calendar settings of organisation " + ipOrg + " not read: " + e);
			}
		}
		if (commands != null)
		{
			for (CalendarCommand command : commands)
				command.apply(cal, finYearStart);
		}
		return cal;
	}
}
