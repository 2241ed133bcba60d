package com.brinorix.mi.util;

import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.util.LanguageInfoImpl;
import com.brinorix.util.Pair;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * The range of a numeric slider or range prompt of a filter: its lowest and highest value (the
 * filter's SLIDERMIN and SLIDERMAX formats, else the bounds of the filter's data) and, for a range
 * prompt, the width of each choice (its INTERVAL format, else a tenth of the range). A range
 * prompt offers: below the lowest, one choice per interval, above the highest.
 */
public class NumericWidgetSettings
{
	private static final int DEFAULT_STEPS = 10;

	private BigDecimal min;
	private BigDecimal max;
	private BigDecimal interval;

	public NumericWidgetSettings(ReportWrapperBean rwb, ReportFilterBean filter)
	{
		this(rwb.getFilterContext(), filter);
	}

	public NumericWidgetSettings(FilterContext context, ReportFilterBean filter)
	{
		Integer filterId = filter.getFilterId();
		min = number(context.getFormatForFilter(filterId, "SLIDERMIN"));
		max = number(context.getFormatForFilter(filterId, "SLIDERMAX"));
		if (min == null || max == null)
		{
			PromptFilter prompt = context.getPromptFilter(filterId, new LanguageInfoImpl(null, false));
			if (prompt != null)
			{
				if (min == null)
					min = prompt.getMinimumValue();
				if (max == null)
					max = prompt.getMaximumValue();
			}
		}
		if (min == null)
			min = BigDecimal.ZERO;
		if (max == null || max.compareTo(min) < 0)
			max = min;
		interval = number(context.getFormatForFilter(filterId, "INTERVAL"));
		if (interval == null || interval.signum() <= 0)
		{
			interval = max.subtract(min).divide(new BigDecimal(DEFAULT_STEPS), 0, RoundingMode.CEILING);
			if (interval.signum() <= 0)
				interval = BigDecimal.ONE;
		}
	}

	private static BigDecimal number(ReportFormatBean format)
	{
		if (format == null || format.getFormatCode() == null || format.getFormatCode().trim().length() == 0)
			return null;
		try
		{
			return new BigDecimal(format.getFormatCode().trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	public BigDecimal getMin()
	{
		return min;
	}

	public BigDecimal getMax()
	{
		return max;
	}

	public BigDecimal getInterval()
	{
		return interval;
	}

	/**
	 * @return the choices of a range prompt as text: "&lt; min", one "from - to" per interval,
	 *         "&gt; max"
	 */
	public List<String> getOptions()
	{
		List<String> options = new ArrayList<String>();
		options.add("< " + min.toPlainString());
		BigDecimal start = min;
		while (start.compareTo(max) <= 0)
		{
			BigDecimal end = start.add(interval).subtract(BigDecimal.ONE);
			if (end.compareTo(max) > 0)
				end = max;
			options.add(start.toPlainString() + " - " + end.toPlainString());
			start = start.add(interval);
		}
		options.add("> " + max.toPlainString());
		return options;
	}

	/**
	 * @return the values moved into the range (a value that is not a number is left as it is)
	 */
	public Pair<String, String> clampValues(String value1, String value2)
	{
		return new Pair<String, String>(clamp(value1), clamp(value2));
	}

	private String clamp(String value)
	{
		if (value == null || value.trim().length() == 0)
			return value;
		try
		{
			BigDecimal v = new BigDecimal(value.trim());
			if (v.compareTo(min) < 0)
				return min.toPlainString();
			if (v.compareTo(max) > 0)
				return max.toPlainString();
			return value;
		}
		catch (NumberFormatException e)
		{
			return value;
		}
	}
}
