package com.brinorix.mi.util;

import com.brinorix.mi.data.ReportWrapperBean;

import java.io.Serializable;

/**
 * A format option of the report designer: its code (matched exactly, as a prefix or as a suffix),
 * the chart and data set types it applies to, its default value, the field of the format record
 * that holds its value, and whether it is saved when it has the default value.
 */
public class ReportFormatFilter implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String format;
	private final int formatOperator;
	private final String[] chartTypes;
	private final String[] datasetTypes;
	private final String defaultValue;
	private final CustomFormatFilter customFilter;
	private final int usingField;
	private final boolean saveWithDefault;

	/**
	 * @param format the format code
	 * @param formatOperator how the code is matched (1 exactly, 2 as a prefix, 3 as a suffix)
	 * @param chartTypes the chart types it applies to, null for all
	 * @param datasetTypes the data set types it applies to, null for all
	 * @param defaultValue the default value, may be null
	 * @param customFilter a further check on the report, may be null
	 * @param usingField where the value is held (1 format code, 2 format value, 3 description)
	 */
	public ReportFormatFilter(String format, int formatOperator, String[] chartTypes, String[] datasetTypes, String defaultValue,
		CustomFormatFilter customFilter, int usingField)
	{
		this(format, formatOperator, chartTypes, datasetTypes, defaultValue, customFilter, usingField, false);
	}

	/**
	 * @param saveWithDefault true to save the format even when it has the default value
	 */
	public ReportFormatFilter(String format, int formatOperator, String[] chartTypes, String[] datasetTypes, String defaultValue,
		CustomFormatFilter customFilter, int usingField, boolean saveWithDefault)
	{
		this.format = format;
		this.formatOperator = formatOperator;
		this.chartTypes = chartTypes;
		this.datasetTypes = datasetTypes;
		this.defaultValue = defaultValue;
		this.customFilter = customFilter;
		this.usingField = usingField;
		this.saveWithDefault = saveWithDefault;
	}

	public String getFormat()
	{
		return format;
	}

	public int getFormatOperator()
	{
		return formatOperator;
	}

	public String getDefaultValue()
	{
		return defaultValue;
	}

	public int getUsingField()
	{
		return usingField;
	}

	public boolean isSaveWithDefault()
	{
		return saveWithDefault;
	}

	/**
	 * Whether the option applies to a chart or data set type and to a report.
	 *
	 * @param chartType the chart type, null when not known
	 * @param datasetType the data set type, null when not known
	 * @param report the report, null when not known
	 */
	public boolean appliesTo(String chartType, String datasetType, ReportWrapperBean report)
	{
		if (chartTypes != null && chartType != null && !contains(chartTypes, chartType))
			return false;
		if (datasetTypes != null && datasetType != null && !contains(datasetTypes, datasetType))
			return false;
		return customFilter == null || report == null || customFilter.runCheck(report);
	}

	private static boolean contains(String[] values, String value)
	{
		for (String v : values)
		{
			if (value.equals(v))
				return true;
		}
		return false;
	}
}
