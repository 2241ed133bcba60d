package com.brinorix.mi.charting;

import com.brinorix.mi.data.ReportWrapperBean;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Turns the rows of a report into one value per period of time: the rows are grouped by the
 * date in the x column cut down to the granularity (SECOND, MINUTE, HOUR, DAY, WEEK, MONTH,
 * QUARTER or YEAR; any other code keeps each date apart), and the values of each group are
 * combined with the field's group function (SUM by default, AVG, MIN, MAX, COUNT,
 * COUNTDISTINCT). Periods run from the earliest to the latest; rows without a date are left
 * out.
 */
public class GranularDatasetCreator {
	private ReportWrapperBean report;
	private String granularity;
	private Date[] dateArray;
	private BigDecimal[] valArray;

	public GranularDatasetCreator(Object[][] data, int xPos, int valuePos, String granularity, String groupFunctionCode, ReportWrapperBean report) {
		this.report = report;
		this.granularity = granularity;
		TreeMap<Long, List<Object>> groups = new TreeMap<Long, List<Object>>();
		if (data != null) {
			for (Object[] row : data) {
				if (row == null || !(row[xPos] instanceof Date))
					continue;
				Long period = Long.valueOf(truncate((Date) row[xPos], granularity));
				List<Object> values = groups.get(period);
				if (values == null) {
					values = new ArrayList<Object>();
					groups.put(period, values);
				}
				values.add(row[valuePos]);
			}
		}
		dateArray = new Date[groups.size()];
		valArray = new BigDecimal[groups.size()];
		int i = 0;
		for (Map.Entry<Long, List<Object>> e : groups.entrySet()) {
			dateArray[i] = new Date(e.getKey().longValue());
			valArray[i] = aggregate(e.getValue(), groupFunctionCode);
			i++;
		}
	}

	/**
	 * The start of the period of the granularity that holds the date, in milliseconds.
	 */
	static long truncate(Date date, String granularity) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		if ("SECOND".equals(granularity)) {
			c.set(Calendar.MILLISECOND, 0);
		} else if ("MINUTE".equals(granularity)) {
			c.set(Calendar.MILLISECOND, 0);
			c.set(Calendar.SECOND, 0);
		} else if ("HOUR".equals(granularity)) {
			c.set(Calendar.MILLISECOND, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MINUTE, 0);
		} else if ("DAY".equals(granularity) || "WEEK".equals(granularity) || "MONTH".equals(granularity) || "QUARTER".equals(granularity)
				|| "YEAR".equals(granularity)) {
			c.set(Calendar.MILLISECOND, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.HOUR_OF_DAY, 0);
			if ("WEEK".equals(granularity)) {
				while (c.get(Calendar.DAY_OF_WEEK) != c.getFirstDayOfWeek())
					c.add(Calendar.DAY_OF_MONTH, -1);
			} else if ("MONTH".equals(granularity)) {
				c.set(Calendar.DAY_OF_MONTH, 1);
			} else if ("QUARTER".equals(granularity)) {
				c.set(Calendar.DAY_OF_MONTH, 1);
				c.set(Calendar.MONTH, c.get(Calendar.MONTH) / 3 * 3);
			} else if ("YEAR".equals(granularity)) {
				c.set(Calendar.DAY_OF_YEAR, 1);
			}
		}
		return c.getTimeInMillis();
	}

	/**
	 * The values combined by the group function; null values are left out (except by COUNT,
	 * which counts the rows). Null when no value remains to combine.
	 */
	static BigDecimal aggregate(List<Object> values, String groupFunctionCode) {
		if ("COUNT".equals(groupFunctionCode))
			return new BigDecimal(values.size());
		if ("COUNTDISTINCT".equals(groupFunctionCode)) {
			Set<Object> distinct = new HashSet<Object>();
			for (Object v : values)
				if (v != null)
					distinct.add(v);
			return new BigDecimal(distinct.size());
		}
		BigDecimal result = null;
		int count = 0;
		for (Object v : values) {
			BigDecimal d = toDecimal(v);
			if (d == null)
				continue;
			count++;
			if (result == null)
				result = d;
			else if ("MIN".equals(groupFunctionCode))
				result = result.min(d);
			else if ("MAX".equals(groupFunctionCode))
				result = result.max(d);
			else
				result = result.add(d);
		}
		if (result != null && ("AVG".equals(groupFunctionCode) || "AVERAGE".equals(groupFunctionCode)))
			result = result.divide(new BigDecimal(count), MathContext.DECIMAL64);
		return result;
	}

	static BigDecimal toDecimal(Object v) {
		if (v instanceof BigDecimal)
			return (BigDecimal) v;
		if (v instanceof Number) {
			double d = ((Number) v).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d))
				return null;
			return new BigDecimal(v.toString());
		}
		if (v instanceof String) {
			try {
				return new BigDecimal(((String) v).trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	public ReportWrapperBean getReport() {
		return report;
	}

	/**
	 * The start of each period, earliest first.
	 */
	public Date[] getDateArray() {
		return dateArray;
	}

	/**
	 * The combined value of each period, in the order of getDateArray(); an entry is null when
	 * the period has no value.
	 */
	public BigDecimal[] getValArray() {
		return valArray;
	}
}
