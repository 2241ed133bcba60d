package com.brinorix.mi.util;

import com.brinorix.mi.process.MIReportGeneratorProcess;
import com.brinorix.util.DateStr;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The values of a date or timestamp prompt as dates. A value is either a literal
 * (yyyy-MM-dd, or yyyy-MM-dd HH:mm:ss for a timestamp) or a relative date (SYSDATE or SYSTIME,
 * optionally +n or -n in the prompt's unit), which is resolved against the given current time.
 */
public class PromptFilterDate implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String value1;
	private final String value2;
	private final String defaultValue1;
	private final String defaultValue2;
	private final String unitCode;
	private final boolean timestamp;

	/**
	 * @param value1 the first value
	 * @param value2 the second value (between)
	 * @param defaultValue1 the first default value
	 * @param defaultValue2 the second default value
	 * @param unitCode the unit of a relative value
	 * @param timestamp true for timestamp values, false for dates
	 */
	public PromptFilterDate(String value1, String value2, String defaultValue1, String defaultValue2, String unitCode, boolean timestamp)
	{
		this.value1 = value1;
		this.value2 = value2;
		this.defaultValue1 = defaultValue1;
		this.defaultValue2 = defaultValue2;
		this.unitCode = unitCode;
		this.timestamp = timestamp;
	}

	private static boolean isRelative(String value)
	{
		return value != null && (value.trim().startsWith("SYSDATE") || value.trim().startsWith("SYSTIME"));
	}

	private Calendar resolve(String value, Calendar now)
	{
		GregorianCalendar current;
		if (now instanceof GregorianCalendar)
			current = (GregorianCalendar) now;
		else
		{
			current = new GregorianCalendar();
			if (now != null)
			{
				current.setTimeZone(now.getTimeZone());
				current.setTimeInMillis(now.getTimeInMillis());
			}
		}
		return MIReportGeneratorProcess.getCurrentTime(value.trim(), current, unitCode);
	}

	private DateStr dateStr(String value, Calendar now)
	{
		if (isRelative(value))
			return new DateStr(resolve(value, now));
		return DateStr.parseDate(value);
	}

	/**
	 * A value as text: a relative value resolved (yyyy-MM-dd for a date, yyyy-MM-dd HH:mm:ss for a
	 * timestamp), any other value as it is.
	 */
	private String text(String value, Calendar now)
	{
		if (!isRelative(value))
			return value;
		Calendar resolved = resolve(value, now);
		SimpleDateFormat format = new SimpleDateFormat(timestamp ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
		format.setTimeZone(resolved.getTimeZone());
		return format.format(resolved.getTime());
	}

	/**
	 * @return the first value as a date, relative values resolved against the server's time
	 */
	public DateStr getValue1()
	{
		return dateStr(value1, new GregorianCalendar());
	}

	/**
	 * @return the second value as a date, relative values resolved against the server's time
	 */
	public DateStr getValue2()
	{
		return dateStr(value2, new GregorianCalendar());
	}

	/**
	 * @return the first value as a date, relative values resolved against the user's time
	 */
	public DateStr getUserDateStr1(Calendar userTime)
	{
		return dateStr(value1, userTime);
	}

	/**
	 * @return the second value as a date, relative values resolved against the user's time
	 */
	public DateStr getUserDateStr2(Calendar userTime)
	{
		return dateStr(value2, userTime);
	}

	/**
	 * @return the first value, a relative one resolved against the user's time
	 */
	public String getRealValue1(Calendar userTime)
	{
		return text(value1, userTime);
	}

	/**
	 * @return the second value, a relative one resolved against the user's time
	 */
	public String getRealValue2(Calendar userTime)
	{
		return text(value2, userTime);
	}

	/**
	 * @return the first default value, a relative one resolved against the user's time
	 */
	public String getDefaultValue1(Calendar userTime)
	{
		return text(defaultValue1, userTime);
	}

	/**
	 * @return the second default value, a relative one resolved against the user's time
	 */
	public String getDefaultValue2(Calendar userTime)
	{
		return text(defaultValue2, userTime);
	}
}
